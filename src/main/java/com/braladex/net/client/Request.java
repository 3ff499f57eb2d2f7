/*
 * Queued request with a lookup key, an optional payload and a creation time used for timeouts.
 * matches compares keys ignoring case and payloads by reference.
 */
package com.braladex.net.client;

public class Request {

    public String key;
    public Object payload;
    public long createdAt;

    public Request()
    {
        createdAt = System.currentTimeMillis();
    }

    public boolean matches(Request other)
    {
        return key.equalsIgnoreCase(other.key) && payload == other.payload;
    }

}
