package com.ai.aif.amber.monitor.intf;

import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.exception.AmberException;

public interface IZkConfMonitor {

    /**
     * Registers machine information and returns a String result.
     */
    String addMachineInfo(String nodePath, String machineId, String info);
    
    /**
     * The isDynamicConfig flag is passed through with the node path and file name; may throw AmberException.
     */
    String addListener(String zkConfigPath, IAmbUpListener listener, String fileName, boolean isDynamicConfig) throws AmberException;

    public void removeListener(IAmbUpListener listener);

    public void removeAllListener();
}
