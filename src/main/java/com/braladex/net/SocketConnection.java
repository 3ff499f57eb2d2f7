/*
 * Manages one TCP connection, either plain or TLS trusting only the supplied certificate as
 * anchor, and exchanges frames made of signature byte 104, a type byte, a four-byte little-endian
 * body length and the body. connect opens the socket and sets a 100 ms read timeout. readPackets
 * must be called repeatedly to poll input, append it to pendingBytes and hand each complete frame
 * to the listener. sendPacket writes frames on the same socket. I/O and parse failures call
 * disconnect, which closes the streams, drops buffered bytes and notifies the listener.
 */
package com.braladex.net;

import com.braladex.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SocketConnection<T extends Packet> {

    /**
     * A non-null socket is the only connected flag, and it is set only after the whole setup in
     * connect succeeded.
     */
    private Socket socket = null;
    private OutputStream output;
    private InputStream input;
    /**
     * Bytes received but not yet consumed as complete frames, or null when nothing is buffered.
     */
    private byte[] pendingBytes;
    private PacketListener<T> listener;
    private Class<T> packetClass;
    /**
     * Set on every connect from whether a certificate was given, and it selects the read strategy
     * in readPackets.
     */
    private boolean secure;

    public SocketConnection(PacketListener<T> listener, Class<T> packetClass) {
        this.listener = listener;
        this.packetClass = packetClass;
    }

    public boolean isConnected() {
        return socket != null;
    }

    /**
     * Port arrives as text and goes through Integer.parseInt, so a non-numeric port throws
     * NumberFormatException out of connect.
     */
    public void connect(String host, String port, Certificate certificate) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final String fullAddress = host + ":" + port;
        AppLog.log("Connecting to server " + fullAddress);
        secure = certificate != null;
        Socket resSocket = null;
        InputStream resInput = null;
        OutputStream resOutput = null;
        try {
            if (secure) {
                // An in-memory keystore holding only the given certificate becomes the sole trust
                // anchor, so the server chain must validate against it.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", certificate);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                resSocket = (SSLSocket) sf.createSocket(host, Integer.parseInt(port));
                // The long timeout covers setup, and the handshake runs here under it. It is cut
                // to 100 ms below so reads in readPackets return promptly.
                resSocket.setSoTimeout(8000);
                ((SSLSocket) resSocket).startHandshake();
            } else
                resSocket = new Socket(host, Integer.parseInt(port));
            // A linger of 5 seconds lets close wait that long for unsent data. TCP no-delay sends
            // small frames at once instead of batching them.
            resSocket.setSoLinger(true, 5);
            resSocket.setKeepAlive(true);
            resSocket.setTcpNoDelay(true);
            resOutput = resSocket.getOutputStream();
            resInput = resSocket.getInputStream();
            // readPackets relies on this short timeout to poll input without blocking for long.
            resSocket.setSoTimeout(100);
        } catch (Exception ex) {
            // Partly built resources are released before the error propagates, and the fields keep
            // their previous values.
            closeQuietly(resSocket, resInput, resOutput);
            throw ex;
        }
        socket = resSocket;
        output = resOutput;
        input = resInput;
        AppLog.log("Server connected by socket. Address " + fullAddress);
        if (listener != null) listener.onConnectionChanged(true);
    }

    /**
     * Closes output, then input, then the socket, logging each failure instead of throwing, so a
     * failed stream close does not stop the rest of the cleanup.
     */
    private void closeQuietly(Socket resSocket, InputStream resInput, OutputStream resOutput) {
        try {
            if (resOutput != null) {
                try {
                    resOutput.close();
                } catch (Exception ex) {
                    AppLog.log("outputStream.close error. " + ex.getMessage());
                }
            }
            if (resInput != null) {
                try {
                    resInput.close();
                } catch (Exception ex) {
                    AppLog.log("inputStream.close error. " + ex.getMessage());
                }
            }
            if (resSocket != null)
                resSocket.close();
        } catch (Exception ex) {
            AppLog.log("CloseSocketAndStreams error. " + ex.getMessage());
        }
    }

    public void disconnect() {
        if (socket != null) {
            closeQuietly(socket, input, output);
            // Dropping pendingBytes discards any partial frame, so a later connection starts
            // parsing at a frame boundary.
            socket = null;
            pendingBytes = null;
            input = null;
            output = null;
            if (listener != null) listener.onConnectionChanged(false);
        }
    }

    /**
     * Returns false when not connected or when the write fails, and a write failure also tears the
     * connection down.
     */
    protected boolean sendPacket(byte[] bytes, byte packetType) {
        try {
            if (isConnected()) {
                PacketBuffer buf = new PacketBuffer();
                // 104 - сигнатура пакета
                buf.writeByte(104);
                buf.writeByte(packetType);
                // The header is 6 bytes, so a 10-byte body gives a 16-byte frame.
                buf.writeInt(bytes.length);
                buf.writeBytes(bytes);
                byte[] totalBytes = buf.toByteArray();
                output.write(totalBytes);
                output.flush();
                return true;
            }
        } catch (Exception ex) {
            disconnect();
        }
        return false;
    }

    public void readPackets() {
        try {
            if (isConnected()) {
                byte[] newBytes;
                int bytesRead;
                if (secure) {
                    // настроен timeout 100 мсек
                    try {
                        // Reads up to 8192 bytes, waiting at most the 100 ms timeout; a timeout
                        // simply ends this poll.
                        newBytes = new byte[8192];
                        bytesRead = input.read(newBytes);
                    } catch (SocketTimeoutException ex) {
                        return;
                    }
                } else {
                    // Plain sockets read what is already available. With nothing available the
                    // read waits up to the 100 ms timeout for one byte, so a closed stream gives -1.
                    newBytes = new byte[Math.max(input.available(), 1)];
                    try {
                        bytesRead = input.read(newBytes);
                    } catch (SocketTimeoutException ex) {
                        return;
                    }
                }
                // A closed stream returns -1, which makes the array allocation or copy below
                // throw, and the outer catch then disconnects.
                if (bytesRead == 0)
                    return;
                if (pendingBytes == null) {
                    // A full read keeps the array as it is. A short read is trimmed, e.g. 8192
                    // allocated and 300 read keeps 300 bytes.
                    if (bytesRead == newBytes.length)
                        pendingBytes = newBytes;
                    else {
                        pendingBytes = new byte[bytesRead];
                        System.arraycopy(newBytes, 0, pendingBytes, 0, bytesRead);
                    }
                } else {
                    // New bytes go after the leftovers, so a frame split across reads is
                    // reassembled.
                    byte[] tmp = new byte[pendingBytes.length + bytesRead];
                    System.arraycopy(pendingBytes, 0, tmp, 0, pendingBytes.length);
                    System.arraycopy(newBytes, 0, tmp, pendingBytes.length, bytesRead);
                    pendingBytes = tmp;
                }
                T pkg;
                // Drains every complete frame, and a trailing partial frame stays buffered for the
                // next poll.
                while ((pkg = parsePacket()) != null) {
                    if (listener != null) listener.onPacket(pkg);
                }
            }
        } catch (Exception ex) {
            disconnect();
        }
    }

    /**
     * Returns null until the 6-byte header and the whole body are buffered. It then removes
     * exactly one frame from the front of pendingBytes and builds a packetClass instance through
     * its no-argument constructor. A bad signature or an unknown type throws, which makes
     * readPackets disconnect.
     */
    private T parsePacket() throws Exception {
        T packet = null;
        if (pendingBytes != null && pendingBytes.length >= 6) {
            PacketBuffer buf = new PacketBuffer(pendingBytes);
            // 104 - сигнатура пакета
            if (buf.readUnsignedByte() != 104)
                throw new Exception("Invalid signature: " + pendingBytes[0]);
            int packetType = buf.readUnsignedByte();
            int bodySize = buf.readInt();
            // For example, bodySize 10 needs 16 buffered bytes. With only 12 nothing is consumed,
            // and the header is read again on the next call.
            if (pendingBytes.length >= (6 + bodySize)) {
                byte[] body = buf.readBytes(bodySize);
                // The leftover becomes the new buffer. If it is empty, the next call returns null
                // because it holds fewer than 6 bytes.
                pendingBytes = Arrays.copyOfRange(pendingBytes, 6 + bodySize, pendingBytes.length);
                // Create packet
                packet = packetClass.newInstance();
                packet.type = packetType;
                // Type 1 keeps raw bytes, 2 decodes Cp1251 text and 3 decodes UTF-8. Type 6 puts
                // the 4-byte request id in data and the UTF-8 remainder in text.
                switch (packetType) {
                    case 1:
                        packet.data = body;
                        break;
                    case 2:
                        packet.text = new String(body, "Cp1251");
                        break;
                    case 3:
                        packet.text = new String(body, "UTF-8");
                        break;
                    case 6:
                        packet.data = Arrays.copyOfRange(body, 0, 4);
                        packet.text = new String(Arrays.copyOfRange(body, 4, body.length), "UTF-8");
                        break;
                    default:
                        // The frame is already gone from pendingBytes at this point, and the
                        // exception still ends the connection.
                        throw new Exception("Unknown packet date type: " + packetType);
                }
            }
        }
        return packet;
    }

}
