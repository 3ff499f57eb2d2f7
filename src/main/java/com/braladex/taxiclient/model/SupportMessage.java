/*
 * Holds one support message's fields and has no behaviour; callers set and read the public fields
 * directly.
 */
package com.braladex.taxiclient.model;

/**
 * Plain data holder. SupportTicket counts a message with messageType 2 and read false as unread.
 */
public class SupportMessage {
    public int messageType;
    public long createTime;
    public int messageId;
    public String text;
    public boolean read;
}
