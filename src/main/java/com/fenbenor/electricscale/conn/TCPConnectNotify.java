/*
 * Callbacks a TCP link fires when it connects or fails to, and when incoming data is judged
 * complete or not.
 */
package com.fenbenor.electricscale.conn;

public interface TCPConnectNotify {
    public void connectSuccess();

    public void connectFailed();

    public void newMessageSuccess(String newMessage);

    public void newMessageFailed();
}
