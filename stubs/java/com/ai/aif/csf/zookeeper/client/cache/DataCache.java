/*
 * Stand-in for the com.ai.aif.csf ZooKeeper client, which no registry serves: written from its
 * callers in com.ai.aif.amber.monitor, handing the work on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.cache;

/**
 * Holds the node data handed to listeners.
 */
public class DataCache {

    /**
     * A node's path and data at one change.
     */
    public static class NodeData {
        private final String path;
        private final byte[] data;

        public NodeData(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        public String getPath() {
            return path;
        }

        public byte[] getData() {
            return data;
        }
    }
}
