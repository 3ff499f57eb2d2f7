/*
 * Builds an XML document in memory through an XmlSerializer that writes into a StringWriter. A
 * stack of open tag names lets endTag close the innermost tag without being told its name. Calls
 * go startTag, then that tag's attributes, then children, then endTag. endDocument closes any tags
 * still open, and getXml returns the text written so far.
 */
package com.braladex.xml;

import android.util.Xml;

import com.braladex.util.AppLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

/**
 * Генератор xml. Обёртка над XmlSerializer
 */

public class XmlWriter {
    XmlSerializer serializer;
    StringWriter writer;
    Stack<String> tags;

    public XmlWriter() {
        serializer = Xml.newSerializer();
        writer = new StringWriter();
        tags = new Stack<>();
        try {
            serializer.setOutput(writer);
            // A setup failure is only logged, so the object is still constructed and later calls
            // go to the same serializer.
            serializer.startDocument("UTF-8", true);
        } catch (Exception ex) {
            AppLog.log(ex.getMessage());
        }
    }

    public void attribute(String name, String value) throws IOException {
        // Attributes are written with an empty namespace and attach to the most recently started
        // tag.
        serializer.attribute("", name, value);
    }

    public void attribute(String name, int value) throws IOException {
        serializer.attribute("", name, String.valueOf(value));
    }

    public void attribute(String name, long value) throws IOException {
        serializer.attribute("", name, String.valueOf(value));
    }

    public void startTag(String name) throws IOException {
        serializer.startTag("", name);
        tags.add(name);
    }

    public void endTag() throws IOException {
        // Closes the innermost open tag. Calling it with no open tag makes the stack throw
        // EmptyStackException.
        serializer.endTag("", tags.pop());
    }

    public void endDocument() throws IOException {
        // Closes still-open tags innermost first, so a caller may leave outer tags unclosed.
        while (tags.size() > 0)
            serializer.endTag("", tags.pop());
        tags.clear();
        serializer.endDocument();
    }

    public String getXml() {
        // Returns whatever has been written so far, so it is a complete document only after
        // endDocument.
        return writer.toString();
    }
}
