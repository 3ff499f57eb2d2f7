/*
 * Pairs an error code with its text, both stored as given.
 */
package com.braladex.taxiclient.network;

public class ErrorInfo {
    public String code;
    public String text;

    public ErrorInfo(String code, String text) {
        this.code = code;
        this.text = text;
    }
}
