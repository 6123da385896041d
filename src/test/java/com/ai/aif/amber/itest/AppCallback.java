/*
 * Test update callback bound to app.properties that adds the full UTF-8 text of each reload to a
 * static thread-safe list, which the tests read to count and inspect reloads.
 */
package com.ai.aif.amber.itest;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/** Test callback: records what each reload of app.properties hands it. */
@AmberUpdate("app.properties")
public class AppCallback implements IAmbUpListener {
    public static final List<String> RELOADS = new CopyOnWriteArrayList<>();

    @Override
    public void reload(InputStream in) {
        try {
            RELOADS.add(IOUtils.toString(in, "utf-8"));
        } catch (IOException e) {
            // IOException is wrapped because this reload declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
