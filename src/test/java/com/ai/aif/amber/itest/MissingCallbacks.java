/*
 * Two update callbacks for files that are never published, one with required = false and one with
 * the default, each recording its name when reloaded.
 */
package com.ai.aif.amber.itest;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test callbacks for files that have no node. */
public final class MissingCallbacks {
    public static final List<String> CALLED = new CopyOnWriteArrayList<>();

    private MissingCallbacks() {
    }

    /**
     * Both nested classes are public and static, so the scanner finds them and newInstance can
     * build them.
     */
    @AmberUpdate(value = "optional.properties", required = false)
    public static class Optional implements IAmbUpListener {
        @Override
        public void reload(InputStream in) {
            CALLED.add("optional");
        }
    }

    @AmberUpdate("required.properties")
    public static class Required implements IAmbUpListener {
        @Override
        public void reload(InputStream in) {
            CALLED.add("required");
        }
    }
}
