/*
 * Stand-in for the com.ai.aif.csf ZooKeeper client, which no registry serves: written from its
 * callers in com.ai.aif.amber.monitor, handing the work on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One started client per connect string.
 */
public final class ZkClientHolder {
    private static final Map<String, CuratorZkClient> CLIENTS = new ConcurrentHashMap<>();

    private ZkClientHolder() {
    }

    public static CuratorZkClient getInstance(String address) {
        return getInstance(address, null);
    }

    public static CuratorZkClient getInstance(String address, Passport passport) {
        return CLIENTS.computeIfAbsent(address, a -> new CuratorZkClient(a, passport));
    }
}
