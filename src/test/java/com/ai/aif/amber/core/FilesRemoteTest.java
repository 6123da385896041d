/*
 * Tests file reads after a remote start. Published files come from ZooKeeper nodes and DFS
 * content, and a Redis copy under the config path takes precedence. relationinfo maps a file name
 * to this application's own file, and a file with no node is read from the class path.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;

import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.JedisUtil;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilesRemoteTest {
    private final GetFilesPathValue files = GetFilesPathValue.getInstance();

    @BeforeClass
    public static void publishAndStart() throws Exception {
        ConfigCentre.reset();
        ConfigCentre.publish("remote.properties", "source=dfs\n");
        ConfigCentre.publish("copied.properties", "source=dfs\n");
        ConfigCentre.publish("cn.properties", "name=中文\n");
        // Written before init, so copied.properties has a Redis copy that takes precedence over
        // its download.
        JedisUtil.set(PathCreator.getConfigPath() + "copied.properties", "source=redis\n");
        ConfigCentre.publish("renamed-for-test-app.properties", "source=renamed\n");
        // Two mappings for renamed.properties; only the one whose m_id matches this application's
        // cluster name, test-app, applies, and it points to renamed-for-test-app.properties.
        ConfigCentre.setNode("relationinfo", ConfigCentre.stamp(),
                "[{\"path\":\"renamed.properties\",\"m_id\":\"other-app\",\"dist_path\":\"other.properties\"},"
                + "{\"path\":\"renamed.properties\",\"m_id\":\"test-app\","
                + "\"dist_path\":\"renamed-for-test-app.properties\"}]");
        AmberInit.init();
    }

    @Test
    public void remoteFilesComeFromZooKeeperAndDfs() throws Exception {
        assertEquals("source=dfs\n", AmberConfigUtil.getInstance().getStringConfig("remote.properties"));
        assertEquals("dfs", files.getPropertiesConfig("remote.properties").getProperty("source"));
        // Passing GBK does not garble remote text that was published from a Java string.
        assertEquals("中文", files.getPropertiesConfig("cn.properties", "GBK").getProperty("name"));
        assertEquals("source=dfs\n", IOUtils.toString(files.getInputStreamConfig("remote.properties", "GBK"), "GBK"));
    }

    @Test
    public void aRedisCopyWinsOverTheDownload() {
        assertEquals("redis", files.getPropertiesConfig("copied.properties").getProperty("source"));
    }

    @Test
    public void relationinfoRenamesAFileForThisApplication() {
        assertEquals("renamed", files.getPropertiesConfig("renamed.properties").getProperty("source"));
    }

    @Test
    public void aFileWithNoNodeFallsBackToTheClassPath() throws Exception {
        assertEquals("classpath", files.getPropertiesConfig("local.properties").getProperty("source"));
        assertEquals("source=classpath\n", IOUtils.toString(files.getInputStreamConfig("local.properties"), "utf-8"));
    }
}
