/*
 * Callback contract: implementers receive a results map through trigger.
 */
package com.ai.aif.amber.core.intf;

import java.util.Map;

/**
 * Amber 触发器接口
 */
public interface IAmbNotifyListener {
    public void trigger(Map res);
}
