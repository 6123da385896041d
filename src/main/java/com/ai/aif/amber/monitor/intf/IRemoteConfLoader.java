package com.ai.aif.amber.monitor.intf;

public interface IRemoteConfLoader {

    /**
     * Returns the configuration text for a path, read from the node distPath.
     */
    public  String getRemoteConfByIns(String path, String distPath);
}
