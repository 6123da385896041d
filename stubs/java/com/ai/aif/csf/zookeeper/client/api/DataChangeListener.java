/*
 * Stand-in for the com.ai.aif.csf ZooKeeper client, which no registry serves: written from its
 * callers in com.ai.aif.amber.monitor, handing the work on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.cache.DataCache;

/**
 * Told of each change of a watched node; nodeData is null when the node is deleted.
 */
public interface DataChangeListener {
    void nodeChanged(String nodePath, DataCache.NodeData nodeData);
}
