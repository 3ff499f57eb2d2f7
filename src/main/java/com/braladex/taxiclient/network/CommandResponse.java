/*
 * Base of the server results: parse reads the command attribute of a response element and picks
 * the class registered for that command, or MessageResponse when none is registered. It creates
 * that class reflectively and fills the common status, session and error fields, and the subclass
 * then parses its own body. Subclasses only implement parseBody and are registered in the static
 * block under their command names.
 */
package com.braladex.taxiclient.network;

import android.text.TextUtils;

import com.braladex.xml.XmlReader;

import java.util.HashMap;

import org.w3c.dom.Element;

/*
Результат выполнения команды. Базовый класс для всех типов result, который может вернуть сервер
 */
public abstract class CommandResponse {
    public Object tag;  // произвольный тэг запроса, чтобы сопоставлять ответ с запросом
    String status;
    String command;
    int sessionId;
    String errorText;

    /**
     * Only an exact "OK" counts as success, so a missing status attribute, which DOM reads as an
     * empty string, is an error.
     */
    public boolean isError() {
        return !TextUtils.equals("OK", this.status);
    }

    public String getStatus() {
        return this.status;
    }

    public String getCommand() {
        return this.command;
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * Filled once in the static initializer, and registering a command again replaces its class.
     */
    static final HashMap<String, Class<? extends CommandResponse>> COMMAND_CLASSES = new HashMap<String, Class<? extends CommandResponse>>();

    protected static void registerCommand(String command, Class<? extends CommandResponse> commandClass) {
        COMMAND_CLASSES.put(command, commandClass);
    }

    static {
        // Соответствие кодов команд с классами результатов выполнения команд
        registerCommand("getPrice", PricesResponse.class);
        registerCommand("registerDevice", RegisterDeviceResponse.class);
        registerCommand("update", SyncResponse.class);
        registerCommand("getBestAddresses", ObjectsResponse.class);
        registerCommand("getBestCities", CitiesResponse.class);
        registerCommand("getProfile", ProfileResponse.class);
        registerCommand("getHistory", HistoryResponse.class);
        registerCommand("sessionInit", SessionInitResponse.class);
        registerCommand("supportTicket", SupportTicketResponse.class);
        registerCommand("getAdditionalServices", AdditionalServicesResponse.class);
    }

    void parseResponse(Element resp, String command) throws Exception {
        this.status = resp.getAttribute("status");

        // On error only the error text is read and parseBody is never called, so subclass fields
        // keep their defaults.
        if (this.isError()) { // если результат сообщает об ошибке
            Element error = XmlReader.requiredElement(resp, "error");
            this.errorText = error.getTextContent(); // в теле сообщения содержится детальное описание ошибки
        } else {
            try {
                parseBody(resp);
            } catch (Exception ex) {
                // Failures while parsing the body are rethrown with the command name, while
                // failures in the error branch propagate unchanged.
                throw new ResponseParseException(command, ex.getMessage());
            }
        }
    }

    // Метод для разбора всех типов результатов
    public static CommandResponse parse(Element resp, Object requestTag) throws Exception {
        String command = resp.getAttribute("command");
        CommandResponse cr;

        Class<? extends CommandResponse> cl = COMMAND_CLASSES.get(command);
        if (cl == null)
            cl = MessageResponse.class;
        // newInstance needs a public no-argument constructor on each registered class.
        cr = cl.newInstance();

        cr.command = command;
        cr.sessionId = XmlReader.getIntAttribute(resp, "sessionId");
        cr.parseResponse(resp, command);
        // The tag is set only after parsing succeeds, so when parsing throws the caller gets no
        // response to match.
        cr.tag = requestTag;
        return cr;
    }

    abstract void parseBody(Element body) throws Exception;
}
