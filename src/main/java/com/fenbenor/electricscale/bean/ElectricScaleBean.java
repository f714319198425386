/*
 * Holds one scale's network settings both as raw byte arrays and as decoded strings and ints.
 * fullInit fills the arrays from a reply and decodes them. getUpdateBytes copies the same arrays
 * back into a write frame, so a bean read by fullInit goes back unchanged apart from the ipOpt
 * byte. baseInit decodes only type, IP and MAC from a shorter record.
 */
package com.fenbenor.electricscale.bean;

import com.fenbenor.electricscale.utils.HexUtil;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * 电子枰对象
 */
public class  ElectricScaleBean implements Serializable {

    /**
     * Decoded values, each null or zero until baseInit or fullInit sets it.
     */
    private String type;
    private String ip;
    private String mask;
    private String gateway;
    private String mac;
    private int serverPort;
    private int clientPort;
    private String clientIp;
    private int mode;
    private int baudRate;
    private int ipOpt;
    // 参数byte
    private final byte[] typeByte = new byte[16];
    /**
     * Each length is the field's width in the reply; fullInit fills these arrays in place and
     * getUpdateBytes reads them.
     */
    private final byte[] ipByte = new byte[4];
    private final byte[] maskByte = new byte[4];
    private final byte[] gatewayByte = new byte[4];
    private final byte[] serverPortByte = new byte[2];
    private final byte[] macByte = new byte[6];
    private final byte[] clientIpByte = new byte[4];
    private final byte[] clientPortByte = new byte[2];
    private final byte[] modeByte = new byte[1];
    private final byte[] baudRateByte = new byte[1];
    private final byte[] ipOptByte = new byte[1];

    public ElectricScaleBean() {
    }


    /**
     * 串口初始化
     * @param bytes
     */
    public void baseInit(byte[] bytes) {

        // Reads a record of at least 26 bytes: type at 0–15, IP at 16–19, MAC at 20–25. The copies
        // go into these local arrays, not the fields, so baseInit alone leaves the frame from
        // getUpdateBytes all zero in its field bytes.
        byte[] typeByte = new byte[16];
        byte[] ipByte = new byte[4];
        byte[] macByte = new byte[6];

        System.arraycopy(bytes, 0, typeByte, 0, typeByte.length);
        System.arraycopy(bytes, 16, ipByte, 0, ipByte.length);
        System.arraycopy(bytes, 20, macByte, 0, macByte.length);

        // new String uses the platform charset, and trim drops padding because it removes every
        // char up to U+0020, NUL included.
        type = new String(typeByte).trim();
        mac = HexUtil.getMacShow(macByte).toUpperCase();
        ip = HexUtil.getIpShow(ipByte);
    }

    /**
     * 网口初始化
     *
     * @param bytes
     */
    public void fullInit(byte[] bytes) {
        // The reply must be at least 45 bytes: type 0–15, IP 16–19, mask 20–23, gateway 24–27,
        // server port 28–29, MAC 30–35, client IP 36–39, client port 40–41, mode 42, baud rate 43,
        // ipOpt 44.
        System.arraycopy(bytes, 0, typeByte, 0, typeByte.length);
        System.arraycopy(bytes, 16, ipByte, 0, ipByte.length);
        System.arraycopy(bytes, 20, maskByte, 0, maskByte.length);
        System.arraycopy(bytes, 24, gatewayByte, 0, gatewayByte.length);
        System.arraycopy(bytes, 28, serverPortByte, 0, serverPortByte.length);
        System.arraycopy(bytes, 30, macByte, 0, macByte.length);
        System.arraycopy(bytes, 36, clientIpByte, 0, clientIpByte.length);
        System.arraycopy(bytes, 40, clientPortByte, 0, clientPortByte.length);
        System.arraycopy(bytes, 42, modeByte, 0, modeByte.length);
        System.arraycopy(bytes, 43, baudRateByte, 0, baudRateByte.length);
        System.arraycopy(bytes, 44, ipOptByte, 0, ipOptByte.length);

        type = new String(typeByte).trim();
        mac = HexUtil.getMacShow(macByte).toUpperCase();
        ip = HexUtil.getIpShow(ipByte);
        mask = HexUtil.getIpShow(maskByte);
        gateway = HexUtil.getIpShow(gatewayByte);
        serverPort = getPort(serverPortByte);
        clientPort = getPort(clientPortByte);
        clientIp = HexUtil.getIpShow(clientIpByte);
        // Masking reads the byte as unsigned, so a byte of -1 gives 255.
        mode = modeByte[0] & 0xFF;
        baudRate = baudRateByte[0] & 0xFF;
        ipOpt = ipOptByte[0] & 0xFF;
        HexUtil.printHex(type.getBytes(Charset.forName("UTF-8")));
        HexUtil.printHex(HexUtil.int2byteLitEndia(serverPort, 2));
        HexUtil.printHex(HexUtil.int2byteLitEndia(ipOpt, 1));

    }

    /**
     * 小端序
     * @param portByte
     * @return
     */
    int getPort(byte[] portByte) {
        // Example: the bytes {0x90, 0x1F} give (0x1F << 8) + 0x90 = 7936 + 144 = 8080.
        int port = (portByte[1] & 0xFF) << 8;
        port += (portByte[0] & 0xFF);
        return port;
    }

    /**
     * Builds the 49-byte frame: a command byte at 0, the 45 parameter bytes at 1–45 (each one
     * place later than in the reply), two fixed bytes at 46–47 and a zero at 48.
     */
    public byte[] getUpdateBytes() {
        // Sets the field array itself, so every frame carries 1 here and the bean keeps it
        // afterwards; the int ipOpt is left as it was.
        ipOptByte[0] = 0b01;
        byte[] bytes = new byte[49];
        bytes[0] = HexUtil.hexStringToByteArray("59")[0];
        bytes[46] = HexUtil.hexStringToByteArray("50")[0];
        bytes[47] = HexUtil.hexStringToByteArray("50")[0];
        bytes[48] = 0;

        System.arraycopy(typeByte, 0, bytes, 1, typeByte.length);
        System.arraycopy(ipByte, 0, bytes, 17, ipByte.length);
        System.arraycopy(maskByte, 0, bytes, 21, maskByte.length);
        System.arraycopy(gatewayByte, 0, bytes, 25, gatewayByte.length);
        System.arraycopy(serverPortByte, 0, bytes, 29, serverPortByte.length);
        System.arraycopy(macByte, 0, bytes, 31, macByte.length);
        System.arraycopy(clientIpByte, 0, bytes, 37, clientIpByte.length);
        System.arraycopy(clientPortByte, 0, bytes, 41, clientPortByte.length);
        System.arraycopy(modeByte, 0, bytes, 43, modeByte.length);
        System.arraycopy(baudRateByte, 0, bytes, 44, baudRateByte.length);
        System.arraycopy(ipOptByte, 0, bytes, 45, ipOptByte.length);

        return bytes;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public String getMask() {
        return mask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getMac() {
        return mac;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getClientPort() {
        return clientPort;
    }

    public String getClientIp() {
        return clientIp;
    }

    public int getMode() {
        return mode;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getIpOpt() {
        return ipOpt;
    }

    /**
     * Changes only the decoded int; getUpdateBytes reads ipOptByte, so this value never reaches
     * the frame.
     */
    public void setIpOpt(int ipOpt) {
        this.ipOpt = ipOpt;
    }

    @Override
    public String toString() {
        return "ElectricScaleBean{" +
                "type='" + type + '\'' +
                ", ip='" + ip + '\'' +
                ", mask='" + mask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", mac='" + mac + '\'' +
                ", serverPort=" + serverPort +
                ", clientPort=" + clientPort +
                ", clientIp='" + clientIp + '\'' +
                ", mode=" + mode +
                ", baudRate=" + baudRate +
                ", ipOpt=" + ipOpt +
                '}';
    }
}
