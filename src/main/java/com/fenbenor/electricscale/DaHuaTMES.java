/*
 * Drives a scale through a Connector: search sends a one-byte query and parses each reply into an
 * ElectricScaleBean, and setElectricInfo sends the bean's update frame. The three download methods
 * pass string payloads to the business connector instead, which is the same object when the
 * one-argument constructor is used. Each operation catches any exception, prints its stack trace
 * and reports failure as an empty list or false rather than throwing.
 */
package com.fenbenor.electricscale;

import com.fenbenor.electricscale.bean.ElectricScaleBean;
import com.fenbenor.electricscale.conn.Connector;
import com.fenbenor.electricscale.utils.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 大华tm系列电子枰实现
 */
public class DaHuaTMES extends AbstractES {

    /**
     * Commodity, label and PLU downloads send through this field, while search and setElectricInfo
     * use connector. Given only one connector, both are the same.
     */
    private Connector business;

    public DaHuaTMES(Connector connector) {
        this(connector, connector);
    }

    public DaHuaTMES(Connector connector, Connector business) {
        super(connector);
        this.business = business;
    }


    @Override
    public List<ElectricScaleBean> search() {
        byte[] data = HexUtil.hexStringToByteArray("57");
        List<byte[]> result = null;
        try {
            result = connector.send(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A thrown exception leaves result null, so callers get an empty list for both a failed
        // send and no reply.
        if (result == null) return Collections.emptyList();
        List<ElectricScaleBean> list = new ArrayList<>(result.size());
        for (byte[] b : result) {
            ElectricScaleBean bean = new ElectricScaleBean();
            // Each reply must hold the 45-byte record that fullInit reads, or arraycopy throws.
            bean.fullInit(b);
            list.add(bean);
        }
        return list;
    }

    @Override
    public boolean setElectricInfo(ElectricScaleBean bean) {
        List<byte[]> list;
        try {
            list = connector.send(bean.getUpdateBytes());
        } catch (Exception e) {
            list = Collections.emptyList();
            e.printStackTrace();
        }
        if (list.size() > 0) {
            System.out.println("List size > 0");
        }
        // Success means only that at least one reply came back; the reply's content is not
        // checked.
        return list.size() > 0;
    }

    @Override
    public boolean downloadCommodity(String data) {
        try {
            // The send's return value is ignored, so true means only that send did not throw.
            business.send(data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean downloadLabel(LABEL label) {
        String data=getDataByLabel(label);
        try {
            business.send(data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean downloadPluKey(String pluKey) {
        try {
            business.send(pluKey);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public List<String> connectTypes() {
        // A fixed-size list naming the two supported types, Ethernet and serial port.
        return Arrays.asList("以太网", "串口");
    }
}
