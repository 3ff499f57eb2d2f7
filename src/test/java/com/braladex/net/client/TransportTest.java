/*
 * Exercises TcpClient and RequestSender against a loopback ServerSocket that each test drives by
 * hand. The peer reads request frames with readRequestId and answers with frames built by frame,
 * while the client's overridden callbacks record delivered texts and dropped keys in two lists.
 * The tests cover frame reassembly, matching replies to request ids, reconnecting after the peer
 * closes, keeping the queue alive with reconnectOnError, a delayed TLS handshake, host switching
 * and duplicate suppression in the queue. tearDown stops the client and then closes the server
 * after each test.
 */
package com.braladex.net.client;

import static org.junit.Assert.assertEquals;

import com.braladex.net.PacketListener;
import com.braladex.net.RequestSender;
import com.braladex.net.ResponsePacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** The transport's rules, over plain TCP (no certificate) to a socket that the test drives. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    final ServerSocket server;
    /**
     * This list is synchronized because onResponse fills it while the test thread, and in the TLS
     * test the peer thread, poll it in waitUntil.
     */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final List<String> dropped = new ArrayList<>();

    /**
     * The subclass records only what the tests assert: response texts and the keys of dropped
     * requests. processIncoming is overridden to do nothing.
     */
    final TcpClient client = new TcpClient() {
        @Override
        protected void onResponse(Request request, String text) {
            received.add(text);
        }

        @Override
        protected void processIncoming() {
        }

        @Override
        protected void onRequestDropped(Request request) {
            dropped.add(request.key);
        }
    };

    public TransportTest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. A backlog
        // of 1 on the loopback address keeps the listener local.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        server.close();
    }

    /**
     * Builds a reply frame: two fixed header bytes, then a little-endian length that covers the 4
     * id bytes plus the body, then the little-endian request id, then the UTF-8 body. Example: id
     * 1 with "ab" gives 12 bytes, with length 6, id bytes 1,0,0,0 and the body at offset 10.
     */
    static byte[] frame(int requestId, String text) {
        // The length counts bytes, not characters, and each Cyrillic letter in the test strings
        // takes two bytes in UTF-8.
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[10 + body.length];
        frame[0] = 104;
        frame[1] = 6;
        for (int i = 0; i < 4; i++) {
            frame[2 + i] = (byte) ((body.length + 4) >>> (8 * i));
            frame[6 + i] = (byte) (requestId >>> (8 * i));
        }
        System.arraycopy(body, 0, frame, 10, body.length);
        return frame;
    }

    /** Reads one request frame and returns its request id. */
    static int readRequestId(DataInputStream in) throws Exception {
        byte[] header = new byte[10];
        in.readFully(header);
        // Skips the body, whose size is the header length minus the 4 id bytes. Only the two low
        // length bytes are read, which holds for the short frames these tests send.
        in.readFully(new byte[(header[2] & 0xFF) + ((header[3] & 0xFF) << 8) - 4]);
        // Likewise only the two low id bytes are used, which is enough while ids stay below 65536.
        return (header[6] & 0xFF) + ((header[7] & 0xFF) << 8);
    }

    static Request request(String key, Object payload) {
        Request request = new Request();
        request.key = key;
        request.payload = payload;
        return request;
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 250 rounds, about 5 s, and returns quietly on timeout so
        // the following assertion reports the failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
    }

    @Test
    public void framesSplitAcrossReadsAndSeveralInOneReadAreAllDelivered() throws Exception {
        List<String> texts = new ArrayList<>();
        RequestSender connection = new RequestSender(new PacketListener<ResponsePacket>() {
            @Override
            public void onPacket(ResponsePacket packet) {
                texts.add(packet.readRequestId() + ":" + packet.text);
            }

            @Override
            public void onConnectionChanged(boolean connected) {
            }
        }, ResponsePacket.class);
        // RequestSender is driven by hand here. Each readPackets call handles whatever bytes have
        // arrived, and the 100 ms sleep before each call gives them time to land.
        connection.connect("127.0.0.1", String.valueOf(server.getLocalPort()), null);
        try (Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            byte[] first = frame(1, "первый");
            // Only 8 of the 10 header bytes arrive, so nothing can be delivered yet.
            out.write(Arrays.copyOf(first, 8));
            out.flush();
            Thread.sleep(100);
            connection.readPackets();
            assertEquals(0, texts.size());
            // The rest of frame 1 and all of frames 2 and 3 come in one write. One read must
            // therefore finish a split frame and also separate two joined ones.
            out.write(Arrays.copyOfRange(first, 8, first.length));
            byte[] second = frame(2, "второй"), third = frame(3, "третий");
            byte[] both = Arrays.copyOf(second, second.length + third.length);
            System.arraycopy(third, 0, both, second.length, third.length);
            out.write(both);
            out.flush();
            Thread.sleep(100);
            connection.readPackets();
        }
        assertEquals(Arrays.asList("1:первый", "2:второй", "3:третий"), texts);
    }

    @Test
    public void replyWithAnotherRequestIdIsDropped() throws Exception {
        client.start("127.0.0.1", String.valueOf(server.getLocalPort()), "", "", null);
        try (Socket peer = server.accept()) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            client.enqueue(request("<a/>", null), false);
            int id = readRequestId(in);
            // This reply carries an id that matches no outstanding request. It must not reach
            // onResponse, and the client must still handle the next request.
            peer.getOutputStream().write(frame(id + 7, "wrong"));
            client.enqueue(request("<b/>", null), false);
            id = readRequestId(in);
            peer.getOutputStream().write(frame(id, "right"));
            waitUntil(() -> !received.isEmpty());
        }
        assertEquals(Collections.singletonList("right"), received);
    }

    @Test
    public void aPlainConnectionClosedByThePeerIsDroppedAndMadeAgain() throws Exception {
        client.start("127.0.0.1", String.valueOf(server.getLocalPort()), "", "", null);
        // The first connection is accepted and closed at once, and the client must notice this and
        // connect again.
        server.accept().close();
        // The timeout turns a missing reconnect into a SocketTimeoutException after 5 s instead of
        // a hang.
        server.setSoTimeout(5000);
        try (Socket again = server.accept()) {
            client.enqueue(request("<a/>", null), false);
            int id = readRequestId(new DataInputStream(again.getInputStream()));
            again.getOutputStream().write(frame(id, "again"));
            waitUntil(() -> !received.isEmpty());
        }
        assertEquals(Collections.singletonList("again"), received);
    }

    @Test
    public void aReplyDoesNotEndTheConnectionOrTheQueueWhenReconnectingOnError() throws Exception {
        // With reconnectOnError set, a normal reply must still leave the socket open and the
        // second queued request on its way, and nothing may be dropped.
        client.reconnectOnError = true;
        client.start("127.0.0.1", String.valueOf(server.getLocalPort()), "", "", null);
        try (Socket peer = server.accept()) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            client.enqueue(request("<a/>", null), false);
            client.enqueue(request("<b/>", null), false);
            int id = readRequestId(in);
            peer.getOutputStream().write(frame(id, "first"));
            // Waiting for the second request is bounded at 5 s, so a client that stops after the
            // first reply fails the test instead of blocking it.
            peer.setSoTimeout(5000);
            id = readRequestId(in);
            peer.getOutputStream().write(frame(id, "second"));
            waitUntil(() -> received.size() == 2);
        }
        assertEquals(Arrays.asList("first", "second"), received);
        assertEquals(Collections.emptyList(), dropped);
    }

    /** The TLS peer answers the handshake only after 300 ms, longer than the 100 ms read timeout. */
    @Test
    public void aSlowTlsHandshakeStillConnects() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            // Server key store from the stubs directory. Its key must match
            // src/main/assets/server.cer, the certificate the client is given below.
            keys.load(in, "dispatch".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "dispatch".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        Thread peer = new Thread(() -> {
            try (Socket plain = server.accept()) {
                // The TCP connection is accepted at once, but TLS starts only after this pause.
                Thread.sleep(300);
                // This overload wraps the accepted socket in server mode with no bytes consumed
                // beforehand, and closing tls also closes plain.
                SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, null, true);
                int id = readRequestId(new DataInputStream(tls.getInputStream()));
                tls.getOutputStream().write(frame(id, "secure"));
                // Keeps the connection open until the client has recorded the reply.
                waitUntil(() -> !received.isEmpty());
            } catch (Exception e) {
                // the client went away
            }
        });
        peer.start();
        try (FileInputStream in = new FileInputStream("src/main/assets/server.cer")) {
            // Unlike the other tests, which pass null, this one passes a certificate, and that
            // makes the client connect over TLS.
            client.start("127.0.0.1", String.valueOf(server.getLocalPort()), "", "", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        client.enqueue(request("<a/>", null), false);
        waitUntil(() -> !received.isEmpty());
        // join makes the peer thread finish, whether it succeeds or hits an exception, before the
        // assertion runs.
        peer.join();
        assertEquals(Collections.singletonList("secure"), received);
    }

    @Test
    public void switchHostGoesDefaultThenFallbackAndBack() {
        client.defaultHost = "default";
        client.defaultPort = "1";
        client.fallbackHost = "fallback";
        client.fallbackPort = "2";
        List<String> order = new ArrayList<>();
        // Starting with no host set, the first switch picks the default, and each later switch
        // alternates.
        for (int i = 0; i < 3; i++) {
            client.switchHost();
            order.add(client.host + ":" + client.port);
        }
        assertEquals(Arrays.asList("default:1", "fallback:2", "default:1"), order);

        // With an empty fallback host, switching never leaves the default.
        client.fallbackHost = "";
        client.switchHost();
        client.switchHost();
        assertEquals("default:1", client.host + ":" + client.port);
    }

    @Test
    public void enqueueDropsADuplicateOfAQueuedRequest() {
        // The second call, with the same payload and the key in another case, is discarded without
        // onRequestDropped. The third, with the same key but a new payload, is kept. The true flag
        // puts <first/> ahead of the others, and clearRequests reports the three queued requests
        // in that order.
        Object payload = new Object();
        client.enqueue(request("<update/>", payload), false);
        client.enqueue(request("<UPDATE/>", payload), false);
        client.enqueue(request("<update/>", new Object()), false);
        client.enqueue(request("<first/>", null), true);
        client.clearRequests();
        assertEquals(Arrays.asList("<first/>", "<update/>", "<update/>"), dropped);
    }
}
