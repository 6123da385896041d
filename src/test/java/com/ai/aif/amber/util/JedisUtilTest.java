/*
 * Checks JedisUtil against a running Redis: direct set, get and del, then batching through
 * RedisOperationHolder, where writes are held until commit and dropped on rollback.
 */
package com.ai.aif.amber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JedisUtilTest {

    @Test
    public void setGetAndDelReachTheCluster() {
        // Fails fast when the cluster does not answer, before any data checks run.
        assertTrue(JedisUtil.isReachable(0));
        JedisUtil.set("jedis-test:key", "v");
        assertEquals("v", JedisUtil.get("jedis-test:key"));
        JedisUtil.del("jedis-test:key");
        assertNull(JedisUtil.get("jedis-test:key"));
    }

    @Test
    public void batchWritesWaitForCommitAndRollbackKeepsTheOldValues() {
        // Sets known starting values, since keys can outlive earlier runs.
        JedisUtil.set("batch:a", "1");
        JedisUtil.set("batch:b", "2");
        JedisUtil.del("batch:c");
        RedisOperationHolder holder = RedisOperationHolder.getInstance();

        holder.setBatch(true);
        JedisUtil.set("batch:a", "new");
        JedisUtil.set("batch:a", "new");
        JedisUtil.del("batch:b");
        JedisUtil.set("batch:c", "added");
        // Four calls queue three operations, because the repeated identical set of batch:a counts
        // once.
        assertEquals(3, holder.getRedisOperationList().size());
        // Queued writes are not visible before commit.
        assertEquals("1", JedisUtil.get("batch:a"));
        holder.rollback();
        assertEquals("1", JedisUtil.get("batch:a"));
        assertEquals("2", JedisUtil.get("batch:b"));
        assertNull(JedisUtil.get("batch:c"));

        holder.setBatch(true);
        JedisUtil.set("batch:a", "new");
        JedisUtil.del("batch:b");
        JedisUtil.set("batch:c", "added");
        assertEquals("2", JedisUtil.get("batch:b"));
        holder.commit();
        assertEquals("new", JedisUtil.get("batch:a"));
        assertNull(JedisUtil.get("batch:b"));
        assertEquals("added", JedisUtil.get("batch:c"));
        assertTrue(holder.getRedisOperationList().isEmpty());
    }
}
