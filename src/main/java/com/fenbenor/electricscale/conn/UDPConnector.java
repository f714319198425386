/*
 * Sends a byte message to the ".255" address of a given prefix on UDP port 1021 and collects every
 * reply until five seconds pass with no new reply. Each send makes its own socket, which is closed
 * after the replies are gathered or when the send fails. connect() and close() do nothing, and
 * text messages are always rejected.
 */
package com.fenbenor.electricscale.conn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UDPConnector implements Connector {

    private String gateWay;

    public UDPConnector(String gateWay) {
        this.gateWay = gateWay;
    }


    public void connect() throws Exception {

    }

    public List<byte[]> send(String message) throws Exception {
        throw new Exception("Not Support");
    }

    public List<byte[]> send(byte[] message) throws Exception {
        MulticastSocket client = new MulticastSocket();
        // For a prefix "a.b.c", the target is "a.b.c.255".
        String multicastIp = gateWay + ".255";
        try {
            send(client, message, multicastIp, 1021);
        } catch (Exception e) {
            client.close();
            // The socket is closed before the error is rethrown; on success, receiveData closes it
            // instead.
            throw e;
        }
        return receiveData(client);
    }

    public void close() throws Exception {

    }

    /**
     * Closes the socket it is given, so that socket cannot be used again. The five-second timeout
     * applies to each receive, so the total wait grows while replies keep coming; the first
     * exception of any kind, including the timeout, ends collection.
     */
    List receiveData(DatagramSocket client) {
        List<byte[]> result = new ArrayList<byte[]>();
        DatagramPacket recPacket;
        boolean flag = true;
        while (flag) {

            // Each reply is read into a fresh 256-byte buffer, so a datagram longer than that is
            // cut to 256 bytes.
            recPacket = new DatagramPacket(new byte[256], 256);
            try {
                client.setSoTimeout((int) TimeUnit.SECONDS.toMillis(5));
                client.receive(recPacket);
            } catch (Exception e) {
                flag = false;
                continue;
            }
            System.out.println(recPacket.getAddress().getHostName());
            // Only the bytes actually received are copied, so each list entry has the exact length
            // of its reply.
            byte[] receiveData = new byte[recPacket.getLength()];
            System.arraycopy(recPacket.getData(), 0, receiveData, 0, receiveData.length);
            result.add(receiveData);
            System.out.println("消息长度：" + receiveData.length);
        }
        client.close();
        return result;
    }


    void send(DatagramSocket client, byte[] byteArray, String multicastHost, int multicastPort) throws Exception {

        InetAddress address = InetAddress.getByName(multicastHost);
        client.send(new DatagramPacket(byteArray, byteArray.length, address, multicastPort));
    }


}
