package com.ai.aif.amber.monitor.intf;

import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.exception.AmberException;

public interface IZkConfMonitor {

    /**
     * Registers machine information and returns a String result.
     */
    String addMachineInfo(String obj, String listener, String param);
    
    /**
     * The orgKey flag is passed through with the key; may throw AmberException.
     */
    String addListener(String key, IAmbUpListener listener, String param , boolean orgKey) throws AmberException;

    public void removeListener(IAmbUpListener listener);

    public void removeAllListener();
}
