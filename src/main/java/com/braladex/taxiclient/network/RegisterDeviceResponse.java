/*
 * Reads the uid attribute of the registerDevice element in a registerDevice result, through
 * requiredElement and getRequiredAttribute.
 */
package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

/*
Результат команды registerDevice
 */
public class RegisterDeviceResponse extends CommandResponse {
    public String uid;

    @Override
    void parseBody(Element body) throws Exception {
        Element regEl = XmlReader.requiredElement(body, "registerDevice");
        uid = XmlReader.getRequiredAttribute(regEl, "uid");
    }
}
