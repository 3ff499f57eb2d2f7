/*
 * Response connection that frames each outgoing request as type 6: a four-byte little-endian
 * request id followed by the UTF-8 request text.
 */
package com.braladex.net;

import java.io.UnsupportedEncodingException;

public class RequestSender extends SocketConnection<ResponsePacket> {

    public RequestSender(PacketListener<ResponsePacket> listener, Class<ResponsePacket> packetClass)
    {
        super(listener, packetClass);
    }

    public void sendRequest(String request, int requestId) throws UnsupportedEncodingException {
        // The initial size is only a hint, and the buffer grows if the UTF-8 form is longer.
        PacketBuffer buffer = new PacketBuffer(request.length() * 2 + 4);
        buffer.writeInt(requestId);
        buffer.writeBytes(request.getBytes("UTF-8"));
        // 6 - UTF-8 текст с идентификатором запроса
        sendPacket(buffer.toByteArray(), (byte) 6);
    }

}
