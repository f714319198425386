/*
 * Checks that ElectricScaleBean decodes a 45-byte search reply field by field and builds a 49-byte
 * setting frame from it. It also checks that a shorter serial reply yields the type, IP and MAC.
 */
package com.fenbenor.electricscale.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ElectricScaleBeanTest {

    /**
     * 45字节搜索应答
     */
    private static byte[] reply() {
        byte[] b = new byte[45];
        System.arraycopy("TM-A".getBytes(), 0, b, 0, 4);
        // From offset 16 the reply holds IP, mask, gateway, server port low byte first (0x1F50 =
        // 8016) and MAC. Then come client IP, client port (0x0201 = 513), mode 2, baud byte 0x96 =
        // 150, and ip option 0 at offset 44.
        byte[] fields = {127, 1, 1, 20, (byte) 255, (byte) 255, (byte) 255, 0, 127, 1, 1, 1, 0x50, 0x1F,
                0x00, 0x1A, (byte) 0xAB, 0x3C, 0x4D, 0x5E, 127, 0, 0, 9, 0x01, 0x02, 2, (byte) 0x96, 0};
        System.arraycopy(fields, 0, b, 16, fields.length);
        return b;
    }

    @Test
    public void fullInitReadsEveryFieldAndUpdateBytesSendsThemBackWithAutomaticAddressing() {
        ElectricScaleBean bean = new ElectricScaleBean();
        bean.fullInit(reply());
        assertEquals("TM-A", bean.getType());
        assertEquals("127.1.1.20", bean.getIp());
        assertEquals("255.255.255.0", bean.getMask());
        assertEquals("127.1.1.1", bean.getGateway());
        assertEquals(8016, bean.getServerPort());
        assertEquals("00:1A:AB:3C:4D:5E", bean.getMac());
        assertEquals("127.0.0.9", bean.getClientIp());
        assertEquals(513, bean.getClientPort());
        assertEquals(2, bean.getMode());
        assertEquals(150, bean.getBaudRate());
        assertEquals(0, bean.getIpOpt());

        byte[] frame = bean.getUpdateBytes();
        assertEquals(49, frame.length);
        assertEquals(0x59, frame[0]);
        // The frame is 0x59, then the first 44 reply bytes unchanged. Byte 45 then carries ip
        // option 1, the value DaHuaScaleStandIn treats as automatic addressing.
        assertArrayEquals(Arrays.copyOf(reply(), 44), Arrays.copyOfRange(frame, 1, 45));
        assertArrayEquals(new byte[]{1, 0x50, 0x50, 0}, Arrays.copyOfRange(frame, 45, 49));
    }

    @Test
    public void baseInitReadsTypeIpAndMacOfASerialReply() {
        byte[] b = Arrays.copyOf(reply(), 26);
        // A serial reply is 26 bytes, with the MAC at offsets 20 to 25, where the network reply
        // keeps mask and gateway.
        System.arraycopy(new byte[]{0x00, 0x1A, (byte) 0xAB, 0x3C, 0x4D, 0x5E}, 0, b, 20, 6);
        ElectricScaleBean bean = new ElectricScaleBean();
        bean.baseInit(b);
        assertEquals("TM-A", bean.getType());
        assertEquals("127.1.1.20", bean.getIp());
        assertEquals("00:1A:AB:3C:4D:5E", bean.getMac());
    }
}
