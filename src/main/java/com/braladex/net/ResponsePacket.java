/*
 * Response whose data begins with a four-byte little-endian request id, which readRequestId
 * decodes.
 */
package com.braladex.net;

public class ResponsePacket extends Packet {
    public int readRequestId()
    {
        PacketBuffer buffer = new PacketBuffer(data);
        return buffer.readInt();
    }
}
