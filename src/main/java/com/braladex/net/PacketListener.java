/*
 * Callback contract a connection uses to report connect and disconnect transitions and each fully
 * parsed packet.
 */
package com.braladex.net;

public interface PacketListener<T extends Packet> {

    void onConnectionChanged(boolean connected);

    void onPacket(T value);

}
