/*
 * Keeps a TCP socket to the scale open and polls it for incoming bytes. connect() opens the
 * socket, reports the result to the notifier, then runs the polling loop on the calling thread
 * until close() clears needWork, so connect() blocks for the life of the link. The loop reconnects
 * whenever an error has set client to null, and it passes each chunk it reads to the notifier.
 * send() writes UTF-8 text from whatever thread calls it and shares the volatile client field with
 * the loop. Replies never come back from send(); they arrive only through the notifier.
 */
package com.fenbenor.electricscale.conn;

import com.fenbenor.electricscale.utils.HexUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TCPConnector implements Connector {

    /**
     * Null whenever no socket is held; closeConnect sets it to null, and checkConnect treats null
     * as the signal to reconnect.
     */
    private volatile Socket client;

    private String ip;

    private int port;

    /**
     * Cleared only by close(); the loop checks it once per pass, so it stops after the pass in
     * progress finishes.
     */
    private volatile boolean needWork;

    /**
     * Stays true after the first loop starts, so a connect() made by checkConnect from inside the
     * loop returns to that loop instead of nesting a second one.
     */
    private boolean working;

    private TCPConnectNotify connectNotify;

    public TCPConnector(String ip, int port, TCPConnectNotify connectNotify) {
        this.ip = ip;
        this.port = port;
        this.connectNotify = connectNotify;
        this.needWork = true;
    }

    public void connect() {
        try {
            this.client = new Socket(ip, port);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect returns before work(), so a first attempt that fails never starts
            // polling. A failed reconnect from inside the loop lets the loop retry on its next
            // pass.
            closeConnect();
            connectNotify.connectFailed();
            return;
        }
        if (this.client.isConnected()) {
            connectNotify.connectSuccess();
            work();
        } else {

            connectNotify.connectFailed();
        }
    }

    /**
     * After a successful write it returns the empty list. If the write fails, it drops the socket
     * so the loop reconnects, and it returns null. Once close() has run it writes nothing but
     * still returns the empty list.
     */
    public List<byte[]> send(String message) throws Exception {
        if (needWork) {
            try {
                OutputStream out = this.client.getOutputStream();
                out.write(message.getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                e.printStackTrace();
                closeConnect();
                return null;
            }
        }
        return Collections.EMPTY_LIST;
    }

    public List<byte[]> send(byte[] message) throws Exception {
        // Byte messages are always rejected on this link.
        throw new Exception("Not Support");
    }

    public void close() {
        // Clearing needWork first keeps the loop from reconnecting after the socket is closed.
        this.needWork = false;
        closeConnect();
    }

    /**
     * Polls every 100 ms; checkConnect reconnects when an error has nulled the socket. A reconnect
     * made from inside the loop returns to it instead of starting another.
     */
    private void work() {
        if (working) {
            return;
        }
        working = true;
        while (needWork) {
            checkConnect();
            checkReceiveMsg();
            sleepMills(100);
        }
    }

    void checkConnect() {
        if (this.client == null) {
            connect();
        }
    }

    void checkReceiveMsg() {
        try {
            DataInputStream dataInputStream = getDataStream();
            // Null while the socket is gone; the next poll tries to reconnect.
            if (dataInputStream == null) {
                return;
            }
            // available() counts only the bytes already buffered, so one reply can arrive over
            // several passes. Each chunk is judged on its own: a chunk that lacks the ending below
            // reports newMessageFailed, even if the ending arrives in a later chunk.
            int num = dataInputStream.available();
            if (num > 0) {
                byte[] receive = new byte[num];
                dataInputStream.read(receive);
                String result = HexUtil.byte2HexStr(receive);
                System.out.println("新消息：" + result);

                // Only a chunk whose hex text ends with "0D 0A 03" counts as a complete reply; the
                // raw bytes, not the hex text, are passed on, decoded as UTF-8.
                if (result.endsWith("0D 0A 03")) {
                    connectNotify.newMessageSuccess(new String(receive, Charset.forName("UTF-8")));
                } else {
                    connectNotify.newMessageFailed();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            connectNotify.newMessageFailed();
            // Any read error drops the socket, so the next pass reconnects through checkConnect.
            closeConnect();
        }

    }

    void sleepMills(int mills) {
        try {
            TimeUnit.MILLISECONDS.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The return inside finally also discards any unchecked exception, so a null client gives null
     * here instead of throwing.
     */
    DataInputStream getDataStream() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(client.getInputStream());
        } catch (IOException e) {
            closeConnect();
            e.printStackTrace();
        } finally {
            return dataInputStream;
        }
    }

    void closeConnect() {
        if (this.client != null) {
            try {
                // client is set to null even when close() throws, so checkConnect always sees the
                // link as gone afterwards.
                this.client.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                this.client = null;
            }
        }
    }

}
