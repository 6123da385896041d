/*
 * Shows that with effectImmediately false, a newly published file is loaded but kept from
 * callbacks and readers until the flag turns true again, when the pending content is applied.
 */
package com.ai.aif.amber.monitor;

import static org.junit.Assert.assertEquals;

import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.AmberInit;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.itest.AppCallback;
import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.JedisUtil;

import org.junit.Test;

public class DelayedUpdateTest {

    @Test
    public void withEffectImmediatelyFalseAReadFileIsHeldBackUntilItIsTrueAgain() throws Exception {
        ConfigCentre.reset();
        ConfigCentre.publish("app.properties", "v=1\n");
        ConfigCentre.setNode("sys-param", ConfigCentre.stamp(), "{\"effectImmediately\":\"true\"}");
        AmberInit.init();
        GetFilesPathValue files = GetFilesPathValue.getInstance();
        assertEquals("1", files.getPropertiesConfig("app.properties").getProperty("v"));

        ConfigCentre.setNode("sys-param", ConfigCentre.stamp(), "{\"effectImmediately\":\"false\"}");
        // Waits for the client to see the flag before publishing; otherwise v=2 could apply at
        // once.
        ConfigCentre.await(() -> !SysParamHolder.isImmediatelyUpdate());
        ConfigCentre.publish("app.properties", "v=2\n");
        // The per-machine load key in Redis shows the new version reached this client while the
        // old text stays in use.
        ConfigCentre.await(() -> JedisUtil.get("load_app.properties_127.0.0.1") != null);
        assertEquals(1, AppCallback.RELOADS.size());
        assertEquals("1", files.getPropertiesConfig("app.properties").getProperty("v"));

        ConfigCentre.setNode("sys-param", ConfigCentre.stamp(), "{\"effectImmediately\":\"true\"}");
        // Turning the flag back on releases the held file as a second reload carrying v=2.
        ConfigCentre.await(() -> AppCallback.RELOADS.size() == 2);
        assertEquals("v=2\n", AppCallback.RELOADS.get(1));
        assertEquals("2", files.getPropertiesConfig("app.properties").getProperty("v"));
    }
}
