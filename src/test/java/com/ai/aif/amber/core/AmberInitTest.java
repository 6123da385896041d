/*
 * Exercises AmberInit against ConfigCentre in two ways. One test runs a full remote start that
 * feeds published files to the test callbacks and registers this machine. The other uses a bare
 * class loader to show that SysConfig tolerates a missing settings file.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.itest.AppCallback;
import com.ai.aif.amber.itest.MissingCallbacks;
import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.google.gson.Gson;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class AmberInitTest {

    @Test
    public void startHandsPublishedFilesToCallbacksAndRegistersThisMachine() throws Exception {
        ConfigCentre.reset();
        String dfsId = ConfigCentre.publish("app.properties", "db.url=jdbc:one\n");
        ConfigCentre.setNode("sys-param", ConfigCentre.stamp(), "{\"effectImmediately\":\"false\"}");

        // Called twice; the single-element RELOADS list below shows the second call does no second
        // scan or reload.
        AmberInit.init();
        AmberInit.init();

        assertTrue(SysConfig.isRemote());
        assertEquals(Collections.singletonList("db.url=jdbc:one\n"), AppCallback.RELOADS);
        assertFalse(SysParamHolder.isImmediatelyUpdate());
        // optional.properties and required.properties have no node, so neither callback runs, yet
        // init still completes.
        assertTrue(MissingCallbacks.CALLED.isEmpty());

        Map<?, ?> appNode = new Gson().fromJson(
                ConfigCentre.read(PathCreator.getAppNodePath() + "/127.0.0.1"), Map.class);
        assertEquals("demo", appNode.get("APP_ID"));
        assertEquals("dev", appNode.get("ENV_ID"));
        assertEquals("127.0.0.1", appNode.get("IP_ADDRESS"));

        // The per-machine node sits under config path + file name + "/" + IP. Its md5 is the
        // digest of the DFS id, not of the file text.
        MachineBean machine = new Gson().fromJson(
                ConfigCentre.read(PathCreator.getConfigPath() + "app.properties/127.0.0.1"), MachineBean.class);
        assertTrue(machine.isOk());
        assertEquals(EncryptionUtil.md5(dfsId), machine.getMd5());
        assertEquals("test-app", machine.getClusterName());
        assertEquals("127.0.0.1", machine.getDesc());
        for (String missing : Arrays.asList("optional.properties", "required.properties")) {
            assertNull(ConfigCentre.read(PathCreator.getConfigPath() + missing));
        }
    }

    @Test
    public void withNoSettingsFileTheApplicationSettingsMayBeEmpty() throws Exception {
        // the main classes and the two libraries SysConfig needs, without the test resources
        URL[] urls = new URL[3];
        Class<?>[] owners = {SysConfig.class, StringUtils.class, IOUtils.class};
        // Each owner's code-source location is one jar or class directory: the main classes,
        // commons-lang and commons-io.
        for (int i = 0; i < urls.length; i++) {
            urls[i] = owners[i].getProtectionDomain().getCodeSource().getLocation();
        }
        // A null parent hides the test classpath, so the settings file is absent. true runs
        // SysConfig's static initialiser, which must leave APP_NAME empty instead of failing.
        Class<?> bare = Class.forName(SysConfig.class.getName(), true, new URLClassLoader(urls, null));
        assertEquals("", bare.getField("APP_NAME").get(null));
    }
}
