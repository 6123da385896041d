package com.ai.aif.amber.support;

import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.dfs.DfsFactory;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

import redis.clients.jedis.Jedis;

/**
 * Does the configuration centre's part against the servers of stubs/servers.sh: a file's content goes
 * to DFS and its node holds a 14-character time stamp followed by the DFS id; relationinfo and
 * sys-param hold their text inline.
 */
public final class ConfigCentre {
    /**
     * One client is created on first use and shared; zk() is synchronized so that concurrent first
     * calls start only one.
     */
    private static CuratorFramework zk;

    private ConfigCentre() {
    }

    public static synchronized CuratorFramework zk() throws Exception {
        if (zk == null) {
            // The ZooKeeper address here and Redis on port 7000 below must match the servers that
            // stubs/servers.sh starts.
            zk = CuratorFrameworkFactory.newClient("127.0.0.1:2181", new RetryOneTime(500));
            zk.start();
            // This waits with no time limit if ZooKeeper is not running.
            zk.blockUntilConnected();
        }
        return zk;
    }

    /** Empties ZooKeeper's /amber tree and Redis. */
    public static void reset() throws Exception {
        if (zk().checkExists().forPath("/amber") != null) {
            // ZooKeeper refuses to delete a node that has children, so the whole tree is removed
            // child by child.
            zk().delete().deletingChildrenIfNeeded().forPath("/amber");
        }
        try (Jedis jedis = new Jedis("127.0.0.1", 7000)) {
            // flushAll empties every database of that Redis server, not only the keys amber
            // writes.
            jedis.flushAll();
        }
    }

    /** Uploads the content and points the file's node at it; returns the DFS id. */
    public static String publish(String nodeName, String content) throws Exception {
        String dfsId = new DfsFactory().doUpload(content, nodeName);
        setNode(nodeName, stamp(), dfsId);
        return dfsId;
    }

    /** Sets a node to a time stamp followed by the value (a DFS id or inline text). */
    public static void setNode(String nodeName, String stamp, String value) throws Exception {
        String path = PathCreator.getConfigPath() + nodeName;
        // The stamp is not checked: readers expect exactly 14 characters, as in "20300101000000"
        // followed by the id.
        byte[] data = (stamp + value).getBytes(StandardCharsets.UTF_8);
        // create needs the parents made and setData fails on a missing node, so the call depends
        // on whether the node exists.
        if (zk().checkExists().forPath(path) == null) {
            zk().create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            zk().setData().forPath(path, data);
        }
    }

    public static String stamp() {
        // The stamp is in local time with one-second resolution, so two stamps taken within the
        // same second are equal.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** A node's data as text, null where there is no node. */
    public static String read(String path) throws Exception {
        return zk().checkExists().forPath(path) == null ? null
                : new String(zk().getData().forPath(path), StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for the condition, which the client's watch threads make true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 100 ms give about ten seconds; the condition is checked once more after the
        // loop so that a success on the last sleep still counts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
