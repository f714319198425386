package com.fenbenor.electricscale.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenbenor.electricscale.DaHuaConfig;
import com.fenbenor.electricscale.bean.ElectricScaleDataParam;
import com.fenbenor.electricscale.utils.PLUUtil;
import com.fenbenor.electricscale.utils.SPGlobalUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DaHuaScaleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ElectricScaleManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final ElectricScaleManager manager = ElectricScaleManager.getInstance();
    private DaHuaScaleStandIn scale;

    @Before
    public void setUp() {
        setRouter(context, "127.0.0.1");
        manager.setOnBaseElectronicScaleOperationListen(events);
    }

    @After
    public void tearDown() throws Exception {
        manager.closeTcpConn();
        if (scale != null) {
            scale.close();
        }
    }

    @Test
    public void findOnTheRoutersNetworkSavesTheAddressAndReconnects() throws Exception {
        scale = new DaHuaScaleStandIn();
        manager.findElectricScale(context);
        events.await("connectSuccess");
        // Find stores the scale's IP and TCP port under ELECTRIC_IP and ELECTRIC_PORT. The default
        // of 0 makes get read the port as an int.
        assertEquals("127.0.0.20", SPGlobalUtils.get("ELECTRIC_IP", ""));
        assertEquals(scale.getServerPort(), SPGlobalUtils.get("ELECTRIC_PORT", 0));

        manager.closeTcpConn();
        // Both ways back are checked after dropping the link: a fresh find, and a plain reopen
        // with openTcpConn.
        manager.findElectricScaleReconnect(context);
        events.await("connectSuccess");
        manager.closeTcpConn();
        manager.openTcpConn();
        events.await("connectSuccess");
    }

    @Test
    public void findOnAnotherNetworkSetsAutomaticAddressing() throws Exception {
        scale = new DaHuaScaleStandIn("ip=127.1.1.20", "gateway=127.1.1.1");
        manager.findElectricScale(context);
        events.await("connectSuccess");
        assertEquals("127.0.0.20", SPGlobalUtils.get("ELECTRIC_IP", ""));
    }

    @Test
    public void findWithNoScaleReportsConnectFailed() throws Exception {
        manager.findElectricScale(context);
        events.await("connectFailed");
    }

    @Test
    public void labelUploadSendsEveryLineOnePerReplyAndRepeats() throws Exception {
        scale = new DaHuaScaleStandIn();
        manager.findElectricScale(context);
        events.await("connectSuccess");
        // A second round checks that another upload sends every line again.
        for (int round = 0; round < 2; round++) {
            scale.commands.clear();
            manager.initElectricScaleLabelSize(context);
            List<String> before = events.await("operationSuccessful");
            assertEquals(DaHuaConfig.LABEL_TEXT_LIST.length - 1, Collections.frequency(before, "messageSuccessful"));
            assertEquals(lines(Arrays.asList(DaHuaConfig.LABEL_TEXT_LIST)), scale.commands);
        }
    }

    @Test
    public void transferSkipsIncompleteItemsAndSendsHotKeysThenPLUs() throws Exception {
        scale = new DaHuaScaleStandIn();
        manager.findElectricScale(context);
        events.await("connectSuccess");
        ElectricScaleDataParam apple = item("苹果", "1", "2000001", "12.50");
        ElectricScaleDataParam pear = item("梨", "3", "2000003", "8");
        // The middle three items lack a price, a name and a PLU number, in that order, and are
        // expected to be skipped.
        manager.electricScaleTransferData(Arrays.asList(apple, item("桃", "2", "2000002", null),
                item(null, "4", "2000004", "1"), item("瓜", null, "2000005", "1"), pear));
        events.await("operationSuccessful");
        // Hot keys are numbered over the kept items only, so pear gets key 02. All hot keys are
        // sent before any PLU record.
        List<String> expected = new ArrayList<>(PLUUtil.getHotKeyMessage(Arrays.asList(apple, pear)));
        expected.add(PLUUtil.getPLUMessage("2000001", new BigDecimal("12.50"), "苹果"));
        expected.add(PLUUtil.getPLUMessage("2000003", new BigDecimal("8"), "梨"));
        assertEquals(lines(expected), scale.commands);

        // 再下发一次同样的商品：热键与PLU不重复
        scale.commands.clear();
        manager.electricScaleTransferData(Arrays.asList(apple, pear));
        events.await("operationSuccessful");
        assertEquals(lines(expected), scale.commands);
    }

    @Test
    public void transferFailuresReachTheListener() throws Exception {
        scale = new DaHuaScaleStandIn();
        manager.findElectricScale(context);
        events.await("connectSuccess");
        // 热键已应答、称重商品还没发出时关掉连接
        manager.electricScaleTransferData(Collections.singletonList(item("苹果", "1", "2000001", "12.50")));
        // Runs pending main-looper work, then polls every 20 ms for up to 10 s until new work is
        // queued there, and drops the link at that moment.
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        manager.closeTcpConn();
        events.await("operationFailed");

        // 秤已关：热键发不出去
        scale.close();
        manager.electricScaleTransferData(Collections.singletonList(item("苹果", "1", "2000001", "12.50")));
        events.await("operationFailed");
    }

    private static List<String> lines(List<String> commands) {
        List<String> lines = new ArrayList<>();
        for (String command : commands) {
            lines.add(command.trim());
        }
        return lines;
    }

    static ElectricScaleDataParam item(String name, String plu, String barcode, String price) {
        ElectricScaleDataParam item = new ElectricScaleDataParam();
        item.setName(name);
        item.setPlu(plu);
        item.setBarcode(barcode);
        // A null price stays null instead of reaching BigDecimal, so items without a price can be
        // built.
        item.setSellingPrice(price == null ? null : new BigDecimal(price));
        return item;
    }

    static void setRouter(Context context, String ip) {
        DhcpInfo dhcpInfo = new DhcpInfo();
        String[] parts = ip.split("\\.");
        for (int i = 3; i >= 0; i--) {
            dhcpInfo.gateway = dhcpInfo.gateway << 8 | Integer.parseInt(parts[i]);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
    }

    /**
     * 记下并打印每个回调；await 空转主线程 Looper 直到等到某个回调
     */
    static class Events implements ElectricScaleManager.OnBaseElectronicScaleOperationListen {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        List<String> await(String name) throws InterruptedException {
            List<String> seen = new ArrayList<>();
            // Each round idles the main looper and waits up to 50 ms for one event, giving up
            // after 30 seconds.
            long deadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                String event = queue.poll(50, TimeUnit.MILLISECONDS);
                if (name.equals(event)) {
                    return seen;
                }
                if (event != null) {
                    // Events other than the awaited one are kept and returned, letting callers
                    // count what came before it.
                    seen.add(event);
                }
            }
            fail("no " + name + " after " + seen);
            // fail throws, so this return only satisfies the compiler.
            return seen;
        }

        private void add(String event) {
            System.out.println("回调：" + event);
            queue.add(event);
        }

        public void electronicScaleConnectSuccess() {
            add("connectSuccess");
        }

        public void electronicScaleConnectFailed() {
            add("connectFailed");
        }

        public void electronicScaleReconnectSuccess() {
            add("reconnectSuccess");
        }

        public void electronicScaleReconnectFailed() {
            add("reconnectFailed");
        }

        public void electronicScaleOperationSuccessful(String newMessage) {
            add("operationSuccessful");
        }

        public void electronicScaleOperationFailed() {
            add("operationFailed");
        }

        public void electronicScaleMessageSuccessful() {
            add("messageSuccessful");
        }
    }
}
