/*
 * Starts an XML request element whose attributes carry the device id, session id and command, and
 * keeps the command for later lookup.
 */
package com.braladex.taxiclient.network;

import com.braladex.xml.XmlWriter;

import java.io.IOException;

public class Request extends XmlWriter {
	private String command;
	public Request(String command, String deviceId, int sessionId) throws IOException {
		this.command = command;
		startTag("request");
		attribute("deviceUid", deviceId);
		attribute("sessionId", sessionId);
		attribute("command", command);
	}

	public String getCommand() {
		return command;
	}
}
