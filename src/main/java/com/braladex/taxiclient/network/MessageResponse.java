package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

/*
"Универсальный" результат выполнения команды. Используется, если нет зарегистрированного класса для result
 */
public class MessageResponse extends CommandResponse {

    @Override
    void parseBody(Element body) throws Exception {
        // Without a message element value stays null. This class receives every command that has
        // no registered class.
        Element messageEl = XmlReader.findElement(body, "message");
        if (messageEl != null) {
            value = XmlReader.getRequiredAttribute(messageEl, "value");
        }
    }

    public String value;
}
