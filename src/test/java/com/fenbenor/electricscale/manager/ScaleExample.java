package com.fenbenor.electricscale.manager;

import static com.fenbenor.electricscale.manager.ElectricScaleManagerTest.item;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：应用一方的用法，由 Robolectric 承载。先启动秤替身，再运行
 * mvn -B test -Dtest=ScaleExample [-Dscale.router=127.0.0.1]
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void findUploadLabelsAndTransferItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ElectricScaleManagerTest.setRouter(context, System.getProperty("scale.router", "127.0.0.1"));
        ElectricScaleManagerTest.Events events = new ElectricScaleManagerTest.Events();
        ElectricScaleManager manager = ElectricScaleManager.getInstance();
        manager.setOnBaseElectronicScaleOperationListen(events);

        manager.findElectricScale(context);
        events.await("connectSuccess");
        manager.initElectricScaleLabelSize(context);
        events.await("operationSuccessful");
        // 没有售价的商品不下发
        manager.electricScaleTransferData(Arrays.asList(item("苹果", "1", "2000001", "12.50"),
                item("Milk 1L", "2", "2000002", "6.8"), item("散装糖", "3", "2000003", null)));
        // Waits for the transfer to finish. The name Milk 1L is sent with its letters, digit and
        // space coded as in PLUUtil.nameCode.
        events.await("operationSuccessful");
        manager.closeTcpConn();
    }
}
