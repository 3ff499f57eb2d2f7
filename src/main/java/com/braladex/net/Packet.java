/*
 * Mutable holder for one decoded frame: its type code, and a raw body or decoded text.
 */
package com.braladex.net;

public class Packet
{
    public  int type;
    public  byte[] data;
    public String text;
}
