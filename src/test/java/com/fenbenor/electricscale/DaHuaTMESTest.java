package com.fenbenor.electricscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenbenor.electricscale.bean.ElectricScaleBean;
import com.fenbenor.electricscale.conn.TCPConnectNotify;
import com.fenbenor.electricscale.conn.TCPConnector;
import com.fenbenor.electricscale.conn.UDPConnector;
import com.fenbenor.electricscale.utils.PLUUtil;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.DaHuaScaleStandIn;

public class DaHuaTMESTest {

    @Test
    public void searchThenAutomaticAddressingMovesTheScaleIntoTheRoutersNetwork() throws Exception {
        try (DaHuaScaleStandIn scale = new DaHuaScaleStandIn("ip=127.1.1.20", "gateway=127.1.1.1")) {
            DaHuaTMES es = new DaHuaTMES(new UDPConnector("127.0.0"));
            ElectricScaleBean bean = es.search().get(0);
            assertEquals("TM-STANDIN", bean.getType());
            assertEquals("127.1.1.20", bean.getIp());
            assertEquals("127.1.1.1", bean.getGateway());
            assertEquals("00:1A:2B:3C:4D:5E", bean.getMac());
            assertEquals(scale.getServerPort(), bean.getServerPort());

            assertTrue(es.setElectricInfo(bean));
            bean = es.search().get(0);
            assertEquals("127.0.0.20", bean.getIp());
            assertEquals("127.0.0.1", bean.getGateway());
            assertEquals(1, bean.getIpOpt());
            assertEquals(Arrays.asList("以太网", "串口"), es.connectTypes());
        }
    }

    @Test
    public void downloadsGoThroughTheBusinessTcpLink() throws Exception {
        try (DaHuaScaleStandIn scale = new DaHuaScaleStandIn()) {
            Events events = new Events();
            TCPConnector tcp = new TCPConnector("127.0.0.20", scale.getServerPort(), events);
            // connect gets its own thread, and the end of this test expects that thread to finish
            // once close is called.
            Thread link = new Thread(tcp::connect);
            link.start();
            assertEquals("connectSuccess", events.next());

            DaHuaTMES es = new DaHuaTMES(new UDPConnector("127.0.0"), tcp);
            String plu = PLUUtil.getPLUMessage("2000001", new BigDecimal("12.50"), "苹果");
            assertTrue(es.downloadCommodity(plu));
            assertEquals("newMessageSuccess", events.next());
            assertTrue(es.downloadPluKey("!0L01A0001B\n"));
            assertEquals("newMessageSuccess", events.next());
            assertTrue(es.downloadCommodity("hello\n"));
            assertEquals("newMessageFailed", events.next());
            // 只给一个连接时，下发也走它
            assertTrue(new DaHuaTMES(tcp).downloadPluKey("!0L02A0003B\n"));
            assertEquals("newMessageSuccess", events.next());
            assertEquals(Arrays.asList(plu.trim(), "!0L01A0001B", "!0L02A0003B"), scale.commands);

            tcp.close();
            link.join(2000);
            assertFalse(link.isAlive());
        }
    }

    @Test(timeout = 60000)
    public void aDroppedLinkKeepsTryingUntilTheScaleIsBack() throws Exception {
        Events events = new Events();
        TCPConnector tcp;
        int port;
        try (DaHuaScaleStandIn scale = new DaHuaScaleStandIn()) {
            port = scale.getServerPort();
            tcp = new TCPConnector("127.0.0.20", port, events);
            new Thread(tcp::connect).start();
            assertEquals("connectSuccess", events.next());
        }
        // 秤已关：写入出错后丢掉连接，重连失败
        String event = null;
        // Keeps sending, polling 100 ms each time, until connectFailed arrives. A
        // NullPointerException means the connector has already dropped its socket.
        while (!"connectFailed".equals(event)) {
            try {
                tcp.send("!0L01A0001B\n");
            } catch (NullPointerException alreadyDropped) {
            }
            event = events.queue.poll(100, TimeUnit.MILLISECONDS);
        }
        try (DaHuaScaleStandIn scale = new DaHuaScaleStandIn("port=" + port)) {
            do {
                event = events.next();
            } while ("connectFailed".equals(event));
            assertEquals("connectSuccess", event);
            tcp.close();
        }
    }

    @Test
    public void connectToAClosedPortFails() throws Exception {
        int port;
        // Binds an ephemeral port and closes it at once, leaving a port number with no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Events events = new Events();
        new TCPConnector("127.0.0.20", port, events).connect();
        assertEquals("connectFailed", events.next());
    }

    private static class Events implements TCPConnectNotify {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Waits up to 10 seconds and returns null on timeout, which then fails the surrounding
            // assertEquals.
            return queue.poll(10, TimeUnit.SECONDS);
        }

        public void connectSuccess() {
            queue.add("connectSuccess");
        }

        public void connectFailed() {
            queue.add("connectFailed");
        }

        public void newMessageSuccess(String newMessage) {
            queue.add("newMessageSuccess");
        }

        public void newMessageFailed() {
            queue.add("newMessageFailed");
        }
    }
}
