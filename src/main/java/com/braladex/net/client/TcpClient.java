/*
 * Runs a background loop that keeps one RequestSender connection alive, alternates between a
 * default and a fallback endpoint on failure, and sends queued requests one at a time. Callers
 * enqueue requests. Each loop cycle connects if needed, lets the subclass run processIncoming,
 * sends the next request tagged with an incremented id, then polls the socket. A type 6 response
 * whose id matches the last sent id goes to onResponse and frees the slot. Errors and disconnects
 * drop the active and pending requests through onRequestDropped.
 */
package com.braladex.net.client;

import android.text.TextUtils;

import com.braladex.net.PacketListener;
import com.braladex.net.RequestSender;
import com.braladex.net.ResponsePacket;
import com.braladex.util.AppLog;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.ArrayList;

public abstract class TcpClient implements PacketListener<ResponsePacket>, Runnable {

    /**
     * Empty strings mean no endpoint is chosen yet, and connectOrFail then picks one through
     * switchHost.
     */
    String host = "";
    String port = "";
    String defaultHost = "";
    String defaultPort = "";
    String fallbackHost = "";
    String fallbackPort = "";

    private Thread thread;
    /**
     * Set by stop, and the run loop exits once it sees it.
     */
    private boolean stopped = false;
    private RequestSender connection;
    /**
     * At most one request is in flight. It is cleared when a response is handled or when requests
     * are dropped.
     */
    private Request activeRequest = null;
    private ArrayList<Request> pendingRequests = new ArrayList<Request>();
    /**
     * Incremented before each send, and only a response carrying this exact id is accepted.
     */
    private int requestId = 0;
    private Certificate certificate = null;

    /**
     * When true, any packet that does not answer the active request also closes the connection.
     */
    boolean reconnectOnError = false;

    /**
     * Takes effect only while no thread exists, so repeated calls are ignored until stop clears
     * thread. Host and port are reset, so the first connect starts from the default endpoint.
     */
    public void start(String defaultHost, String defaultPort, String fallbackHost, String fallbackPort, Certificate certificate) {
        try {
            if (thread == null) {
                this.defaultHost = defaultHost;
                this.defaultPort = defaultPort;
                this.fallbackHost = fallbackHost;
                this.fallbackPort = fallbackPort;
                this.certificate = certificate;
                this.host = "";
                this.port = "";
                stopped = false;
                thread = new Thread(this);
                thread.start();
                onStart();
            }
        } catch (Exception ex) {
            AppLog.log("TcpClient Start error. " + ex.getMessage());
        }
    }

    public void stop() {
        try {
            stopped = true;
            Thread t = thread;
            if (t != null) {
                // A thread cannot join itself, so a stop issued from the loop thread skips the
                // wait. Otherwise it waits up to 3 seconds and then interrupts.
                if (t != Thread.currentThread()) {
                    t.join(3000);
                    if (t.isAlive()) t.interrupt();
                }
                thread = null;
            }
            onStop();
            AppLog.log("thread stopped");
        } catch (Exception ex) {
            AppLog.log("TcpClient Stop error.");
        }
    }

    protected void onStart()
    {
    }

    protected void onStop()
    {
    }

    protected void onRequestDropped(Request request)
    {
    }

    /**
     * A new RequestSender is created for each attempt. On failure it is torn down and queued
     * requests are dropped.
     */
    boolean connect() {
        try {
            connection = new RequestSender(this, ResponsePacket.class);
            connection.connect(host, port, certificate);
            return true;
        } catch (Exception ex) {
            disconnectConnection();
            AppLog.log("TcpClient Connect error.");
            return false;
        }
    }

    public void disconnectConnection() {
        try {
            if (connection != null) connection.disconnect();
        } catch (Exception ex) {
        } finally {
            // Runs even when disconnect throws, so the connection is cleared and the requests are
            // dropped every time.
            resetConnection();
        }
    }

    private void resetConnection()
    {
        connection = null;
        clearRequests();
    }

    /**
     * Disconnect notifications, including those the socket layer raises on its own I/O errors,
     * drop all requests.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        if (!connected) {
            resetConnection();
        }
    }

    @Override
    public void onPacket(ResponsePacket packet) {
        Request request = null;
        boolean answered = false;
        try {
            // 6 - UTF-8 текст с идентификатором запроса
            if (packet.type == 6) {
                // A response with no active request is ignored without error, and answered stays
                // false.
                if ((request = activeRequest) != null) {
                    int requestId = packet.readRequestId();
                    if (requestId == this.requestId) {
                        onResponse(request, packet.text);
                        answered = true;
                    } else
                        throw new Exception("Sequence violation, requestId: " + requestId);
                }
            } else {
                throw new Exception("Unknown packet type " + packet.type);
            }
        } catch (Exception ex) {
            AppLog.log("OnPacket " + ex.getMessage());
        } finally {
            // The slot is freed here even after an error, so the loop can send the next request.
            synchronized (this) {
                activeRequest = null;
                // Закрываем соединение, если ответ не получен
                if (reconnectOnError && !answered)
                    disconnectConnection();
            }
        }
    }

    protected abstract void onResponse(Request request, String text);

    /**
     * Each request is reported once to onRequestDropped. If a callback throws, the finally block
     * still empties the queue, and the remaining requests are cleared without notice.
     */
    public void clearRequests() {
        // Очередь запросов удаляем
        try {
            synchronized (this) {
                if (activeRequest != null) {
                    onRequestDropped(activeRequest);
                }
                while (pendingRequests.size() > 0) {
                    onRequestDropped(pendingRequests.remove(0));
                }
            }
        } catch (Exception ex) {
            AppLog.log("Clear requests error.");
        } finally {
            activeRequest = null;
            pendingRequests.clear();
        }
    }

    /**
     * Switches to the fallback only when the client is on the default and the fallback is fully
     * set; any other state, including an empty host, returns to the default. With default a:1 and
     * fallback b:2, a:1 goes to b:2 and b:2 goes back to a:1. With no fallback set it stays on
     * a:1.
     */
    public void switchHost() {
        // Взависимости от текущего host и port, выбираем другой.
        boolean index = TextUtils.equals(host, defaultHost) && TextUtils.equals(port, defaultPort) &&
                !TextUtils.isEmpty(fallbackHost) && !TextUtils.isEmpty(fallbackPort);
        host = index ? fallbackHost : defaultHost;
        port = index ? fallbackPort : defaultPort;
    }

    /**
     * A request that matches one already pending is skipped silently, and front puts a new one
     * ahead of all others. The active request is not compared.
     */
    public void enqueue(Request request, boolean front) {
        synchronized (this) {
            for (Request r : pendingRequests) {
                if (r.matches(request)) {
                    return;
                }
            }
            if (front)
                pendingRequests.add(0, request);
            else
                pendingRequests.add(request);
        }
    }

    protected abstract void processIncoming();

    /**
     * A failed attempt switches endpoint before throwing, so the next loop cycle tries the other
     * one.
     */
    protected void connectOrFail() throws Exception {
        if (host.length() == 0 || port.length() == 0)
            switchHost();
        if (!connect()) {
            switchHost();
            throw new Exception("Connection failed");
        }
    }

    /**
     * The active request is claimed under the lock so that only one is in flight. The id increment
     * and the send happen outside the lock.
     */
    private void sendNextRequest() throws UnsupportedEncodingException {
        Request request;
        synchronized (this) {
            if (activeRequest != null)
                return;
            if (pendingRequests.size() == 0)
                return;
            activeRequest = pendingRequests.remove(0);
            request = activeRequest;
        }
        requestId++;
        connection.sendRequest(request.key, requestId);
    }

    private void ensureConnection() throws Exception {
        if (connection == null || !connection.isConnected()) {
            connectOrFail();
        }
    }

    /**
     * Each cycle sleeps 100 ms first. An exception in a cycle drops the connection and its
     * requests, and the loop then retries on the next cycle.
     */
    @Override
    public void run() {
        try {
            while (!stopped) {
                try {
                    Thread.sleep(100);
                    ensureConnection();
                    processIncoming();
                    sendNextRequest();
                    pollConnection();
                } catch (Exception ex) {
                    AppLog.log("Net loop exception: " + ex.getMessage() + " . Stack: " + ex.getStackTrace());
                    disconnectConnection();
                }
            }
            disconnectConnection();
        } catch (Exception ex) {
            AppLog.log("Net thread exception: " + ex.getMessage() + " . Stack: " + ex.getStackTrace());
        }
    }

    /**
     * Reads through a local copy because onConnectionChanged may set connection to null during
     * readPackets.
     */
    private void pollConnection() {
        RequestSender c;
        if ((c = connection) != null) {
            c.readPackets();
        }
        Request r;
        if ((r = activeRequest) != null) {
            // Age counts from creation, not from sending, so time spent queued counts toward the
            // 20 second limit.
            if (System.currentTimeMillis() - r.createdAt > 20000) {
                // Запрос завис, закрываем соединение
                disconnectConnection();
            }
        }
    }


}
