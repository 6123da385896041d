/*
 * Two test notifiers, each storing every map passed to trigger in its own static list.
 */
package com.ai.aif.amber.itest;

import com.ai.aif.amber.anno.AmberNotifier;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test notifiers: record the changed keys each is triggered with. */
public final class Notifiers {
    public static final List<Map> DB = new CopyOnWriteArrayList<>();
    public static final List<Map> OTHER = new CopyOnWriteArrayList<>();

    private Notifiers() {
    }

    /**
     * One pattern, so Db is registered once.
     */
    @AmberNotifier("^db\\.")
    public static class Db implements IAmbNotifyListener {
        @Override
        public void trigger(Map res) {
            DB.add(res);
        }
    }

    /**
     * Several values register the same instance under each key, so Other receives changes matching
     * either pattern.
     */
    @AmberNotifier({"^mq\\.", "^cache\\."})
    public static class Other implements IAmbNotifyListener {
        @Override
        public void trigger(Map res) {
            OTHER.add(res);
        }
    }
}
