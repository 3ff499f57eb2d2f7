package com.braladex.taxiclient.network;

/*
Возникает при ошибки разбора ответа от сервера
 */
public class ResponseParseException extends Exception {
    /**
     * The message quotes the command name, then appends the details text.
     */
    public ResponseParseException(String command, String details) {
        super(String.format("Ошибка при разборе ответа на команду \"%s\". %s", command, details));
    }
}
