/*
 * Stand-in for the com.ai.aif.csf ZooKeeper client, which no registry serves: written from its
 * callers in com.ai.aif.amber.monitor, handing the work on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * A started Curator client with per-node data listeners.
 */
public class CuratorZkClient {
    private final CuratorFramework client;
    /** path -> (listener -> the cache that feeds it) */
    private final Map<String, Map<DataChangeListener, CuratorCache>> watches = new ConcurrentHashMap<>();

    public CuratorZkClient(String address, Passport passport) {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(address)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3));
        if (passport != null) {
            builder.authorization("digest",
                    (passport.getUser() + ":" + passport.getPwd()).getBytes(StandardCharsets.UTF_8));
        }
        client = builder.build();
        client.start();
    }

    public boolean isPathExist(String path) throws Exception {
        return client.checkExists().forPath(path) != null;
    }

    /**
     * Returns the node's data now; from then on the listener hears of each change of the node, and
     * of its deletion with a null NodeData.
     */
    public byte[] getDataAndRegisterForeverListener(String path, DataChangeListener listener) throws Exception {
        byte[] data = client.getData().forPath(path);
        CuratorCache cache = CuratorCache.build(client, path, CuratorCache.Options.SINGLE_NODE_CACHE);
        cache.listenable().addListener(CuratorCacheListener.builder()
                .forCreatesAndChanges((oldNode, node) -> listener.nodeChanged(path,
                        new DataCache.NodeData(node.getPath(), node.getData())))
                .forDeletes(oldNode -> listener.nodeChanged(path, null))
                .afterInitialized()
                .build());
        CuratorCache old = watches.computeIfAbsent(path, p -> new ConcurrentHashMap<>()).put(listener, cache);
        if (old != null) {
            old.close();
        }
        cache.start();
        return data;
    }

    public void removeDataListener(String path, DataChangeListener listener) {
        Map<DataChangeListener, CuratorCache> caches = path == null ? null : watches.get(path);
        CuratorCache cache = caches == null ? null : caches.remove(listener);
        if (cache != null) {
            cache.close();
        }
    }

    public void delete(String path) throws Exception {
        client.delete().forPath(path);
    }

    public void createEphemeral(String path, boolean sequential, byte[] data) throws Exception {
        client.create().creatingParentsIfNeeded()
                .withMode(sequential ? CreateMode.EPHEMERAL_SEQUENTIAL : CreateMode.EPHEMERAL).forPath(path, data);
    }

    public void addStateListener(ConnectionStateListener listener) {
        client.getConnectionStateListenable().addListener(listener);
    }

    /**
     * The node's data, or null where there is no node.
     */
    public byte[] getCachedData(String path) throws Exception {
        try {
            return client.getData().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }
}
