/*
 * Common contract for scale links: open, send a text or byte message and get any replies as byte
 * arrays, then close.
 */
package com.fenbenor.electricscale.conn;

import java.util.List;

public interface Connector {
    public void connect() throws Exception;

    public List<byte[]> send(String message) throws Exception;

    public List<byte[]> send(byte[] message) throws Exception;

    public void close() throws Exception;
}
