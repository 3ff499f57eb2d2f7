/*
 * Reads the phone and name attributes of the profile element in a getProfile result.
 */
package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

/*
Результат команды getProfile
 */
public class ProfileResponse extends CommandResponse {
    public String phone;
    public String name;

    @Override
    void parseBody(Element body) throws Exception {
        // Both attributes go through getRequiredAttribute and have no defaults.
        Element profileEl = XmlReader.requiredElement(body, "profile");
        phone = XmlReader.getRequiredAttribute(profileEl, "phone");
        name = XmlReader.getRequiredAttribute(profileEl, "name");
    }
}
