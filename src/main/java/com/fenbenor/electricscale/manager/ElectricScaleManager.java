/*
 * Runs the scale setup as a chain of steps: find the scale by a UDP search, open a TCP link,
 * upload label sizes, then hot keys, then the items to weigh. curTabPosition records the current
 * step. Each complete reply that the TCPConnector reports through newMessageSuccess makes the
 * manager queue the next send for that step on the handler, so uploads move forward one message
 * per reply. labelUploadCount, hotKeyCount and pluUploadCount track progress and are reset when
 * their step starts. Results go to the OnBaseElectronicScaleOperationListen, which must be set
 * before any step runs because the callbacks call it directly.
 */
package com.fenbenor.electricscale.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenbenor.electricscale.AbstractES;
import com.fenbenor.electricscale.DaHuaConfig;
import com.fenbenor.electricscale.DaHuaTMES;
import com.fenbenor.electricscale.bean.ElectricScaleBean;
import com.fenbenor.electricscale.bean.ElectricScaleDataParam;
import com.fenbenor.electricscale.conn.Connector;
import com.fenbenor.electricscale.conn.TCPConnectNotify;
import com.fenbenor.electricscale.conn.TCPConnector;
import com.fenbenor.electricscale.conn.UDPConnector;
import com.fenbenor.electricscale.utils.AppUtil;
import com.fenbenor.electricscale.utils.PLUUtil;
import com.fenbenor.electricscale.utils.SPGlobalUtils;

import java.util.ArrayList;
import java.util.List;

public class ElectricScaleManager implements TCPConnectNotify {

    /**
     * Message codes for the handler; handleMessage switches on them, so each value must stay
     * distinct.
     */
    private final int FLAG_SEARCH_ERROR = 0;// 搜索失败
    private final int FLAG_SEARCH_START = 1;// 开始搜索
    private final int FLAG_SEARCH_END_DATA = 2;// 搜索完毕 有数据
    private final int FLAG_SEARCH_END_NODATA = 3;// 搜索完毕 无数据
    private final int FLAG_CONNECT_SUCCESS = 4;// 连接成功
    private final int FLAG_RECONNECT_SUCCESS = 19;// 重连成功
    private final int FLAG_RECONNECT_FAILED = 20;// 重连失败

    private final int FLAG_UPLOAD_LABEL = 13;//上传标签尺寸
    private final int FLAG_UPLOAD_LABEL_SUCCESS = 14;//标签尺寸上传成功
    private final int FLAG_UPLOAD_LABEL_FAILED = 15;//标签尺寸上传失败
    private final int FLAG_UPLOAD_KEY = 16;//上传热键
    private final int FLAG_UPLOAD_KEY_SUCCESS = 17;//热键上传成功
    private final int FLAG_UPLOAD_KEY_FAILED = 18;//热键上传失败
    private final int FLAG_UPLOAD_WEIGHT = 10;//上传称重商品数据
    private final int FLAG_UPLOAD_WEIGHT_SUCCESS = 11;//称重商品数据上传成功
    private final int FLAG_UPLOAD_WEIGHT_FAILED = 12;//称重商品数据上传失败

    /**
     * The current link. closeTcpConn sets it to null, and openTcpConn builds a new one only while
     * it is null.
     */
    private Connector business;
    private static ElectricScaleManager instance = null;

    /**
     * Creates the single manager lazily. Its Handler is built with no looper argument, so it binds
     * to the looper of the thread that first creates the instance.
     */
    public static ElectricScaleManager getInstance() {
        if (instance == null) {
            synchronized (ElectricScaleManager.class) {
                if (instance == null) {
                    instance = new ElectricScaleManager();
                }
            }
        }
        return instance;
    }

    /**
     * 是否断线自动重连
     */
    boolean isAutoConnect = true;
    /**
     * 是否已经连上电子秤
     */
    volatile boolean isConnectStable;

    private OnBaseElectronicScaleOperationListen onBaseElectronicScaleOperationListen;

    /**
     * 标签上传了几条数据
     */
    int labelUploadCount;

    /**
     * 当前要连接电子秤的位置  0：连接电子秤中  1：连接电子秤成功，正在初始化标签  2：初始化标签成功正在初始化热键 3:热键上传成功，正在上传称重商品信息
     */
    private int curTabPosition = 0;

    /**
     * 热键上传了几条数据
     */
    private int hotKeyCount;

    /**
     * 热键内容
     */
    private List<ElectricScaleDataParam> hotKeyModels = new ArrayList<>();

    /**
     * 称重了几个商品
     */
    int pluUploadCount;

    /**
     * All sends for the upload steps run here, posted by message code, so they run one at a time
     * on the handler's thread and not on the connector's polling thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(final Message msg) {

            switch (msg.what) {

                case FLAG_SEARCH_END_DATA://搜索到了数据 断开 用新ip重连

                    // Any old link is closed first so that its polling loop stops. The new link
                    // connects on its own thread, because connect() blocks in its loop.
                    closeTcpConn();

                    business = new TCPConnector(serverIp, serverPort, ElectricScaleManager.this);
                    connectElectricScale(business);

                    break;
                case FLAG_SEARCH_ERROR://搜索失败
                case FLAG_SEARCH_END_NODATA:// 搜索完毕 无数据
                    onBaseElectronicScaleOperationListen.electronicScaleConnectFailed();
                    isConnectStable = false;
                    return;
                case FLAG_UPLOAD_LABEL:// 上传标签
                    try {
                        // The entry is read at the current count, then the count goes up;
                        // newMessageSuccess compares that count with the list length. With a
                        // two-entry list: entry 0 is sent and the count becomes 1; a reply makes 1
                        // < 2 true, so entry 1 is sent and the count becomes 2; the next reply
                        // finds 2 == 2 and reports success.
                        business.send(DaHuaConfig.LABEL_TEXT_LIST[labelUploadCount++]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(FLAG_UPLOAD_LABEL_FAILED);
                    }
                    break;
                case FLAG_UPLOAD_LABEL_SUCCESS://标签上传成功
                    labelUploadCount = 0;
                    break;
                case FLAG_UPLOAD_LABEL_FAILED://标签上传失败
                    labelUploadCount = 0;
                    onBaseElectronicScaleOperationListen.electronicScaleOperationFailed();
                    break;
                case FLAG_UPLOAD_KEY://上传热键
                    try {
                        // The hot-key message list is rebuilt from hotKeyModels on every send, and
                        // hotKeyCount selects the entry to send next.
                        business.send(PLUUtil.getHotKeyMessage(hotKeyModels).get(hotKeyCount++));
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(FLAG_UPLOAD_KEY_FAILED);
                    }
                    break;
                case FLAG_UPLOAD_KEY_FAILED://热键上传失败
                    onBaseElectronicScaleOperationListen.electronicScaleOperationFailed();
                    break;
                case FLAG_UPLOAD_KEY_SUCCESS://热键上传成功
                    // The step is moved to 3 before the first item is sent, so the reply to that
                    // item is handled by the weighing branch of newMessageSuccess.
                    curTabPosition = 3;
                    Log.e("ElectricScale", "上传热键成功    再继续上传称重商品列表*");
                    handler.sendEmptyMessage(FLAG_UPLOAD_WEIGHT);
                    break;
                case FLAG_UPLOAD_WEIGHT://开始上传称重商品数据
                    uploadWeight();
                    break;
                case FLAG_UPLOAD_WEIGHT_SUCCESS://上传称重商品数据成功
                    break;
                case FLAG_UPLOAD_WEIGHT_FAILED://上传称重商品数据失败
                    onBaseElectronicScaleOperationListen.electronicScaleOperationFailed();
                    break;
                case FLAG_CONNECT_SUCCESS:
                case FLAG_RECONNECT_SUCCESS:
                    break;
            }
        }
    };

    //查找电子秤ip
    public void findElectricScale(final Context context) {

        // The search runs off the calling thread because UDPConnector waits on replies; any
        // exception from it is reported as FLAG_SEARCH_ERROR.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    findElectric(context);
                } catch (Exception e) {
                    handler.sendEmptyMessage(FLAG_SEARCH_ERROR);
                }
            }
        }).start();
    }

    private void findElectric(Context context) {
        // Connect results from this search are reported as a first connection, not as a reconnect.
        isAutoConnect = false;
        curTabPosition = 0;
        // ***********步骤1 查找电子秤ip*****************
        List<ElectricScaleBean> searchList;
        String hostIp = AppUtil.getRouterIp(context);

        // The router IP is cut at its last dot, so "a.b.c.d" gives "a.b.c", and UDPConnector then
        // sends to "a.b.c.255".
        AbstractES es = new DaHuaTMES(new UDPConnector(hostIp.substring(0, hostIp.lastIndexOf("."))));

        searchList = es.search();
        if (AppUtil.isEmpty(searchList)) {
            handler.sendEmptyMessage(FLAG_SEARCH_END_NODATA);
            return;
        }
        ElectricScaleBean electricScaleBean = searchList.get(0);
        // Holds the first scale's IP up to its last dot; only the first search result is ever
        // used.
        String beanIp = electricScaleBean.getIp().substring(0, electricScaleBean.getIp().lastIndexOf("."));

        // 判断网关是否相同  判断IP网段是否相同
        if (AppUtil.isEmpty(hostIp) || !hostIp.equals(electricScaleBean.getGateway()) || !hostIp.contains(beanIp)) {

            // If the host IP is empty, the scale reports a different gateway, or the host IP does
            // not contain the scale's prefix, IP option 1 is set on the bean and written back, and
            // a second search supplies the bean used from here on.
            electricScaleBean.setIpOpt(1);
            es.setElectricInfo(electricScaleBean);
            //  搜索新IP
            searchList = es.search();
            if (AppUtil.isEmpty(searchList)) {
                handler.sendEmptyMessage(FLAG_SEARCH_END_NODATA);
                return;
            }
            electricScaleBean = searchList.get(0);
        }

        String ip = electricScaleBean.getIp();
        serverIp = ip;
        serverPort = electricScaleBean.getServerPort();

        // The IP and port are stored so that findElectricScaleReconnect can connect later without
        // searching again.
        SPGlobalUtils.setContext(context);
        SPGlobalUtils.put("ELECTRIC_IP", ip);
        SPGlobalUtils.put("ELECTRIC_PORT", serverPort);
        connectTCP();
    }

    //重连查找电子秤ip
    public void findElectricScaleReconnect(final Context context) {
        // The stored defaults "" and 0 mean nothing was saved; in that case nothing is connected
        // and no listener callback fires.
        curTabPosition = 0;
        SPGlobalUtils.setContext(context);
        serverIp = (String) SPGlobalUtils.get("ELECTRIC_IP", "");
        serverPort = (Integer) SPGlobalUtils.get("ELECTRIC_PORT", 0);
        if (!AppUtil.isEmpty(serverIp) && serverPort > 0) {
            connectTCP();
        }
    }

    /**
     * 步骤2 上传标签尺寸列表
     */
    public void initElectricScaleLabelSize(Context context) {
        // Step 1 is set before the first send so that replies are handled by the label branch;
        // only the first two list entries are filled here.
        curTabPosition = 1;
        labelUploadCount = 0;
        isConnectStable = false;

        DaHuaConfig.LABEL_TEXT_LIST[0] = DaHuaConfig.LABEL_40x30;
        DaHuaConfig.LABEL_TEXT_LIST[1] = DaHuaConfig.LABEL_TEXT_40x30;
        handler.sendEmptyMessage(FLAG_UPLOAD_LABEL);
    }

    /**
     * 步骤3 上传热键数据
     *
     * @param electricScaleBeanList 热键数据
     */
    public void electricScaleTransferData(List<ElectricScaleDataParam> electricScaleBeanList) {
        // A new link is opened only when none exists; otherwise the current link carries the hot
        // keys.
        openTcpConn();
        // Only items with a name, a PLU and a selling price are kept; they replace the items of
        // earlier calls.
        hotKeyModels.clear();
        for (ElectricScaleDataParam electricScaleDataParam : electricScaleBeanList) {
            if (!AppUtil.isEmpty(electricScaleDataParam.getName()) && !AppUtil.isEmpty(electricScaleDataParam.getPlu()) && electricScaleDataParam.getSellingPrice() != null) {
                hotKeyModels.add(electricScaleDataParam);
            }
        }
        Log.i("电子秤数据", hotKeyModels + "");
        // Both counters are reset here, so hot keys and the items that follow them always start
        // from the first entry.
        hotKeyCount = 0;
        pluUploadCount = 0;
        curTabPosition = 2;
        handler.sendEmptyMessage(FLAG_UPLOAD_KEY);
    }

    /**
     * 步骤4 称重商品
     */
    private void uploadWeight() {
        // An empty list sends nothing, so no reply arrives and step 3 ends without any listener
        // callback.
        if (AppUtil.isEmpty(hotKeyModels)) {
            return;
        }
        try {
            // pluUploadCount picks the item and then moves past it; newMessageSuccess compares the
            // new count with the list size. The message is built from the barcode, price and name,
            // not from getPlu().
            ElectricScaleDataParam electricScaleDataParam = hotKeyModels.get(pluUploadCount++);
            Log.i("电子秤选择当前位置", electricScaleDataParam + "");
            String plu = PLUUtil.getPLUMessage(electricScaleDataParam.getBarcode(), electricScaleDataParam.getSellingPrice(), electricScaleDataParam.getName());

            business.send(plu);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(FLAG_UPLOAD_WEIGHT_FAILED);
        }
    }

    private String serverIp;

    private int serverPort;

    //连接
    private void connectTCP() {
        // The reconnect is posted to the handler so that closing the old link and opening the new
        // one happen on the handler's thread.
        handler.sendEmptyMessage(FLAG_SEARCH_END_DATA);
    }

    private void connectElectricScale(final Connector connector) {
        // This thread stays inside connect() until the link is closed, because TCPConnector polls
        // there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    connector.connect();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 关闭秤的连接
     */
    public void closeTcpConn() {
        if (business != null) {
            try {
                // close() stops the TCPConnector loop; setting business to null afterwards lets
                // openTcpConn build a fresh link.
                business.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        business = null;
    }

    /**
     * 打开秤的连接
     */
    public void openTcpConn() {
        if (business == null) {
            // Uses the last IP and port set by a search or by a reconnect lookup.
            business = new TCPConnector(serverIp, serverPort, this);
            connectElectricScale(business);
        }
    }

    public void setOnBaseElectronicScaleOperationListen(OnBaseElectronicScaleOperationListen onBaseElectronicScaleOperationListen) {
        this.onBaseElectronicScaleOperationListen = onBaseElectronicScaleOperationListen;
    }

    @Override
    public void connectSuccess() {
        // Called on the connector's thread; isConnectStable is volatile so other threads see the
        // change.
        isConnectStable = true;
        if (!isAutoConnect) {
            onBaseElectronicScaleOperationListen.electronicScaleConnectSuccess();
        } else {
            onBaseElectronicScaleOperationListen.electronicScaleReconnectSuccess();
        }
    }

    @Override
    public void connectFailed() {
        isConnectStable = false;
        if (!isAutoConnect) {
            onBaseElectronicScaleOperationListen.electronicScaleConnectFailed();
        } else {
            onBaseElectronicScaleOperationListen.electronicScaleReconnectFailed();
        }
    }

    @Override
    public void newMessageSuccess(String newMessage) {

        // Called on the connector's polling thread, so it only queues the next send on the
        // handler. Step 0 ignores replies, and case 3 falls into default, which just breaks.
        switch (curTabPosition) {
            case 0:
                break;
            case 1:
                if (labelUploadCount < DaHuaConfig.LABEL_TEXT_LIST.length) {
                    handler.sendEmptyMessage(FLAG_UPLOAD_LABEL);
                    onBaseElectronicScaleOperationListen.electronicScaleMessageSuccessful();
                } else {
                    handler.sendEmptyMessage(FLAG_UPLOAD_LABEL_SUCCESS);
                    onBaseElectronicScaleOperationListen.electronicScaleOperationSuccessful(newMessage);
                }
                break;
            case 2:
                // The total is recomputed from hotKeyModels, so changing that list during the
                // upload changes when the step ends.
                if (hotKeyCount < PLUUtil.getHotKeyMessage(hotKeyModels).size()) {
                    handler.sendEmptyMessage(FLAG_UPLOAD_KEY);
                } else {
                    handler.sendEmptyMessage(FLAG_UPLOAD_KEY_SUCCESS);
                }
                break;
            case 3:
                // With three items, sends happen at counts 0, 1 and 2; after the third reply the
                // count is 3, which is not less than 3, so success is reported.
                if (pluUploadCount < hotKeyModels.size()) {
                    handler.sendEmptyMessage(FLAG_UPLOAD_WEIGHT);
                } else {
                    handler.sendEmptyMessage(FLAG_UPLOAD_WEIGHT_SUCCESS);
                    onBaseElectronicScaleOperationListen.electronicScaleOperationSuccessful(newMessage);
                }
            default:
                break;
        }
    }

    @Override
    public void newMessageFailed() {
        // Reports failure for any chunk that lacks the ending and for any read error, without
        // resetting the step or its counters.
        onBaseElectronicScaleOperationListen.electronicScaleOperationFailed();
    }

    /**
     * Receives every result from the manager; callbacks may come on the connector's thread or on
     * the handler's thread.
     */
    public interface OnBaseElectronicScaleOperationListen {
        void electronicScaleConnectSuccess();

        void electronicScaleConnectFailed();

        void electronicScaleReconnectSuccess();

        void electronicScaleReconnectFailed();

        void electronicScaleOperationSuccessful(String newMessage);

        void electronicScaleOperationFailed();

        void electronicScaleMessageSuccessful();
    }
}
