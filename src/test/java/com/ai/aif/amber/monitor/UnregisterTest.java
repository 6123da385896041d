/*
 * Starts the client on app.properties and an inline sys-param node, then checks four things in
 * order. A deleted machine record can be written again, and a removed listener hears no more
 * changes. Removing all listeners deletes the sys-param record but keeps the app.properties one,
 * and an app node can then be registered.
 */
package com.ai.aif.amber.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.core.AmberInit;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.itest.AppCallback;
import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.JedisUtil;
import com.google.gson.Gson;

import java.util.Map;

import org.junit.Test;

public class UnregisterTest {

    @Test
    public void machineRecordsAndListenersCanBeRewrittenAndRemoved() throws Exception {
        ConfigCentre.reset();
        ConfigCentre.publish("app.properties", "v=1\n");
        ConfigCentre.setNode("sys-param", ConfigCentre.stamp(), "{\"effectImmediately\":\"true\"}");
        AmberInit.init();
        AbstractZkClientMonitorAndLoader monitor = AmberConfigUtil.getMonitorAndLoader();
        String app = PathCreator.getConfigPath() + "app.properties";
        String sysParam = PathCreator.getConfigPath() + "sys-param";

        ConfigCentre.zk().delete().forPath(app + "/127.0.0.1");
        // With its node deleted, the machine record reads as an empty string until
        // updateMacInfo4All writes it again.
        assertEquals("", monitor.getMachineInfo(app, "127.0.0.1"));
        monitor.updateMacInfo4All();
        assertEquals("test-app", new Gson().fromJson(monitor.getMachineInfo(app, "127.0.0.1"), MachineBean.class)
                .getClusterName());

        // Finds the AppCallback among the registered listeners; if none is there, null goes to
        // removeListener.
        IAmbUpListener appCallback = null;
        for (IAmbUpListener listener : AmberConfigData.getInstance().getAdaptersMapping().keySet()) {
            if (listener instanceof AppCallback) {
                appCallback = listener;
            }
        }
        monitor.removeListener(appCallback);
        // Deleting the load key first makes the await below wait for this new sys-param change
        // rather than the earlier one.
        JedisUtil.del("load_sys-param_127.0.0.1");
        ConfigCentre.publish("app.properties", "v=2\n");
        ConfigCentre.setNode("sys-param", ConfigCentre.stamp(), "{\"effectImmediately\":\"true\"}");
        ConfigCentre.await(() -> JedisUtil.get("load_sys-param_127.0.0.1") != null);
        // Gives the app.properties change time to arrive; RELOADS staying at one shows the removed
        // listener was not called.
        Thread.sleep(500);
        assertEquals(1, AppCallback.RELOADS.size());

        monitor.removeAllListener();
        assertNull(ConfigCentre.read(sysParam + "/127.0.0.1"));
        assertNotNull(ConfigCentre.read(app + "/127.0.0.1"));

        assertEquals("1", monitor.registerAppNode("host-b:8080"));
        Map<?, ?> appNode = new Gson().fromJson(
                ConfigCentre.read(PathCreator.getAppNodePath() + "/host-b:8080"), Map.class);
        assertEquals("host-b:8080", appNode.get("IP_ADDRESS"));
    }
}
