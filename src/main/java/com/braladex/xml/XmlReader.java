/*
 * Static helpers that parse an XML string into a DOM root element and read child elements and
 * typed attributes from it. Required lookups throw a plain Exception naming the missing element or
 * attribute. Optional lookups return null or a default supplied by the caller. Number and boolean
 * parsing runs after the lookup, so an attribute that is present but malformed throws
 * NumberFormatException even from the OrDefault variants.
 */
package com.braladex.xml;

import android.text.TextUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlReader {

    /**
     * Same lookup as findElement, but absence is an error whose message names the tag.
     */
    public static Element requiredElement(Element rootElement, String name) throws Exception {
        Element element = findElement(rootElement, name);
        if (element == null)
            throw new Exception(String.format("Element %s not found", name));
        return element;
    }

    /**
     * getElementsByTagName searches every descendant in document order, not only direct children.
     * The match returned can therefore sit deeper in the tree. The result is null when no element
     * has the name.
     */
    public static Element findElement(Element rootElement, String name) {
        NodeList list = rootElement.getElementsByTagName(name);
        if (list.getLength() == 0) {
            return null;
        }
        return (Element) (list.item(0));
    }

    /**
     * A missing attribute throws when required and otherwise yields null. An attribute present
     * with an empty value returns "" and counts as present.
     */
    public static String getAttribute(Element element, String name, boolean required) throws Exception {
        String value;
        Attr attribute = element.getAttributeNode(name);
        if (attribute == null)
            if (required)
                throw new Exception(String.format("Attribute %s not found", name));
            else
                value = null;
        else
            value = attribute.getValue();
        return value;
    }

    public static String getStringAttributeOrDefault(Element element, String name, String def) throws Exception {
        String value = getAttribute(element, name, false);
        if (value != null) {
            return value;
        } else {
            return def;
        }
    }

    /**
     * Accepts exactly "true" or "false", case-sensitive. Any other text is parsed as an int, and
     * only 1 means true. For example, "1" gives true, "0" or "2" give false, and "yes" throws
     * NumberFormatException.
     */
    private static boolean parseBoolean(String value) {
        if (TextUtils.equals(value, "true"))
            return true;
        if (TextUtils.equals(value, "false"))
            return false;
        return Integer.parseInt(value) == 1;
    }

    /**
     * The default applies only when the attribute is absent. A present value such as "TRUE" still
     * goes through parseBoolean and throws.
     */
    public static boolean getBooleanAttribute(Element element, String name, boolean def) throws Exception {
        String value = getAttribute(element, name, false);
        if (value != null) {
            return parseBoolean(value);
        } else {
            return def;
        }
    }

    public static String getRequiredAttribute(Element element, String name) throws Exception {
        return getAttribute(element, name, true);
    }

    /**
     * A missing attribute throws Exception, and non-integer text throws NumberFormatException.
     */
    public static int getIntAttribute(Element element, String name) throws Exception {
        String value = getRequiredAttribute(element, name);
        return Integer.parseInt(value);
    }

    public static boolean getRequiredBooleanAttribute(Element element, String name) throws Exception {
        String value = getRequiredAttribute(element, name);
        return parseBoolean(value);
    }

    public static long getLongAttribute(Element element, String name) throws Exception {
        String value = getRequiredAttribute(element, name);
        return Long.parseLong(value);
    }

    /**
     * The default is used only when the attribute is absent, not when its text fails to parse.
     */
    public static int getIntAttributeOrDefault(Element element, String name, int def) throws Exception {
        String value = getAttribute(element, name, false);
        if (value != null) {
            return Integer.parseInt(value);
        } else {
            return def;
        }
    }

    public static long getLongAttributeOrDefault(Element element, String name, long def) throws Exception {
        String value = getAttribute(element, name, false);
        if (value != null) {
            return Long.parseLong(value);
        } else {
            return def;
        }
    }

    /**
     * Any failure is rethrown as a plain Exception with the "Root element not found:" prefix,
     * including syntax errors and I/O problems. Only the original message is kept.
     */
    public static Element parseRoot(String data) throws Exception {
        Element rootNode;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // запрет внешних сущностей, если парсер это поддерживает
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // настройка не поддерживается парсером
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(data));
            Document document = documentBuilder.parse(inputSource);
            rootNode = document.getDocumentElement();
        } catch (Exception ex) {
            throw new Exception("Root element not found: " + ex.getMessage());
        }
        return rootNode;
    }

}
