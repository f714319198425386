/*
 * 替身：在本机回环地址上代替一台大华TM条码秤（设备），只说它的网络协议，不是真的秤。
 * - UDP 1021（所有地址）：0x57 搜索，向发送方应答45字节的当前参数；49字节的 0x59 设置帧，采用帧中的参数
 *   （ip选项为1即自动分配：网关取自动网络的路由器，ip 取路由器前三段加自己的末段），再应答新的45字节参数；其他不应答。
 * - TCP 服务端口（所有地址）：每行一条命令。DaHuaConfig 形式的行（!0 + 字母 + 两位数字，再接数字、A 与字段，
 *   如 !0Z01A…B、!0V0001A…B、!0O01…）记下并应答以 0D 0A 03 结尾；其他行应答不以此结尾。
 * 运行：java stubs/DaHuaScaleStandIn.java [ip=127.0.0.20] [gateway=127.0.0.1] [router=127.0.0.1] [port=0]
 *       [type=TM-STANDIN] [mac=00:1A:2B:3C:4D:5E]    （port=0 取任一空闲端口，应答中带实际端口）
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DaHuaScaleStandIn implements Closeable {

    public static final int UDP_PORT = 1021;

    private static final Pattern COMMAND = Pattern.compile("!0[A-Z]\\d{2}[0-9A-Z]*");

    /**
     * 45字节参数，布局同搜索应答
     */
    private final byte[] settings = new byte[45];
    private final byte[] router;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final Thread udpThread;
    private final Thread tcpThread;

    /**
     * 收到的命令，按顺序
     */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    public DaHuaScaleStandIn(String... args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        opt.put("ip", "127.0.0.20");
        opt.put("gateway", "127.0.0.1");
        opt.put("router", "127.0.0.1");
        opt.put("port", "0");
        opt.put("type", "TM-STANDIN");
        opt.put("mac", "00:1A:2B:3C:4D:5E");
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            opt.put(kv[0], kv[1]);
        }
        byte[] type = opt.get("type").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(type, 0, settings, 0, Math.min(type.length, 16));
        System.arraycopy(ipBytes(opt.get("ip")), 0, settings, 16, 4);
        System.arraycopy(ipBytes("255.255.255.0"), 0, settings, 20, 4);
        System.arraycopy(ipBytes(opt.get("gateway")), 0, settings, 24, 4);
        String[] mac = opt.get("mac").split(":");
        for (int i = 0; i < 6; i++) {
            settings[30 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        router = ipBytes(opt.get("router"));
        tcp = new ServerSocket(Integer.parseInt(opt.get("port")));
        setServerPort();
        udp = new DatagramSocket(UDP_PORT);
        udpThread = start(this::serveUdp);
        tcpThread = start(this::acceptTcp);
        log("UDP " + UDP_PORT + "，TCP " + tcp.getLocalPort() + "，参数 " + describe());
    }

    public static void main(String[] args) throws Exception {
        new DaHuaScaleStandIn(args);
        Thread.currentThread().join();
    }

    public int getServerPort() {
        return tcp.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
        // 端口在等待中的线程退出后才真正释放；正在接入的连接也要一并关掉
        try {
            udpThread.join();
            tcpThread.join();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    private void serveUdp() {
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            try {
                udp.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                String what;
                if (data.length == 1 && data[0] == 0x57) {
                    what = "搜索";
                } else if (data.length == 49 && data[0] == 0x59) {
                    apply(data);
                    what = "设置";
                } else {
                    log("UDP 收到 " + data.length + " 字节，不应答");
                    continue;
                }
                byte[] reply;
                synchronized (settings) {
                    reply = settings.clone();
                }
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                log("UDP " + what + "，应答 " + packet.getSocketAddress() + "：" + describe());
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    log("UDP 出错 " + e);
                }
            }
        }
    }

    private void apply(byte[] frame) {
        synchronized (settings) {
            System.arraycopy(frame, 1, settings, 0, settings.length);
            if (settings[44] == 1) {
                // 自动分配：路由器作网关，ip 取路由器前三段加自己的末段
                System.arraycopy(router, 0, settings, 24, 4);
                System.arraycopy(router, 0, settings, 16, 3);
            }
            // 服务端口仍是实际监听的端口
            setServerPort();
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                clients.add(client);
                log("TCP 连接来自 " + client.getRemoteSocketAddress());
                start(() -> serveTcp(client));
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    log("TCP 出错 " + e);
                }
            }
        }
    }

    private void serveTcp(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String reply;
                if (COMMAND.matcher(line).matches()) {
                    commands.add(line);
                    reply = line.substring(0, 5) + " OK\r\n\u0003";
                    log("命令 " + line + "，已记下，应答 OK");
                } else {
                    reply = "ERR\r\n";
                    log("不是命令 " + line + "，应答 ERR");
                }
                // 一次写出，连接方一次读到整条应答
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            log("TCP 连接结束 " + e.getMessage());
        } finally {
            clients.remove(client);
        }
    }

    private void setServerPort() {
        settings[28] = (byte) tcp.getLocalPort();
        settings[29] = (byte) (tcp.getLocalPort() >> 8);
    }

    private String describe() {
        synchronized (settings) {
            return "type=" + new String(settings, 0, 16, StandardCharsets.US_ASCII).trim()
                    + " ip=" + ipText(16) + " gateway=" + ipText(24)
                    + " port=" + ((settings[28] & 0xFF) | (settings[29] & 0xFF) << 8) + " ipOpt=" + settings[44];
        }
    }

    private String ipText(int offset) {
        return (settings[offset] & 0xFF) + "." + (settings[offset + 1] & 0xFF) + "."
                + (settings[offset + 2] & 0xFF) + "." + (settings[offset + 3] & 0xFF);
    }

    private static byte[] ipBytes(String ip) throws IOException {
        return InetAddress.getByName(ip).getAddress();
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void log(String message) {
        System.out.println("[秤替身] " + message);
    }
}
