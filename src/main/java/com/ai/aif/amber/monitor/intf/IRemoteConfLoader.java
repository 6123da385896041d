package com.ai.aif.amber.monitor.intf;

public interface IRemoteConfLoader {

    /**
     * Returns the configuration text for a path; the ins argument is passed through as given.
     */
    public  String getRemoteConfByIns(String ins, String path);
}
