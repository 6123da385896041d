/*
 * Tests file reads in local mode with no client started. A file comes from the per-name cache
 * first, then from Redis under the config path, then from the class path, with the requested
 * charset applied to class-path files.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilesLocalTest {
    private final GetFilesPathValue files = GetFilesPathValue.getInstance();

    @BeforeClass
    public static void emptyServers() throws Exception {
        ConfigCentre.reset();
    }

    @Test
    public void localFilesComeFromTheCacheThenRedisThenTheClassPath() throws Exception {
        assertFalse(SysConfig.isRemote());
        assertEquals("classpath", files.getPropertiesConfig("local.properties").getProperty("source"));
        assertEquals("source=classpath\n", IOUtils.toString(files.getInputStreamConfig("local.properties"), "utf-8"));

        // A Redis value under config path + file name overrides the class-path file.
        JedisUtil.set(PathCreator.getConfigPath() + "local.properties", "source=redis");
        assertEquals("redis", files.getPropertiesConfig("local.properties", "utf-8").getProperty("source"));
        JedisUtil.del(PathCreator.getConfigPath() + "local.properties");
        // Deleting the Redis key is not enough; the cached text still answers until removeCache
        // drops it.
        assertEquals("source=redis", IOUtils.toString(files.getInputStreamConfig("local.properties", "GBK"), "utf-8"));

        CacheMapManager.removeCache("local.properties");
        assertEquals("classpath", files.getPropertiesConfig("local.properties").getProperty("source"));
    }

    @Test
    public void redisAndCachedTextKeepsNonLatinCharacters() {
        // Non-Latin text survives the Redis copy and, after the key is deleted, the cached copy
        // too.
        JedisUtil.set(PathCreator.getConfigPath() + "cn.properties", "name=中文");
        assertEquals("中文", files.getPropertiesConfig("cn.properties").getProperty("name"));
        JedisUtil.del(PathCreator.getConfigPath() + "cn.properties");
        assertEquals("中文", files.getPropertiesConfig("cn.properties").getProperty("name"));
    }

    @Test
    public void theMessageFileIsNamedByMessageKey() throws Exception {
        // The no-argument form reads the file named by the message key.
        assertEquals("greeting=hello\n", IOUtils.toString(files.getInputStreamConfig(), "utf-8"));
    }

    @Test
    public void aClassPathFileIsReadInTheGivenEncoding() {
        assertEquals("中文", files.getPropertiesConfig("gbk.properties", "GBK").getProperty("name"));
        // A file found nowhere gives empty Properties rather than null.
        assertEquals(0, files.getPropertiesConfig("none.properties").size());
    }
}
