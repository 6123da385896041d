/*
 * Update listener whose reload reads the whole new content as UTF-8 and logs it at info level
 * under an entry.properties heading. A read failure is logged rather than rethrown, and the stream
 * is closed in every case, so callers need not close it.
 */
package com.ai.aif.amber.test.callback.entry;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate(value = "{entry.properties}", required = false)
public class EntryCallback implements IAmbUpListener {

    private final static Logger LOG = LoggerFactory.getLogger(EntryCallback.class);

    @Override
    public void reload(InputStream data) {

        try {
            String newContent = IOUtils.toString(data, "utf-8");
            LOG.info("entry.properties 更新 >>>>>>>>>>>> " + IOUtils.LINE_SEPARATOR + newContent);
        }
        catch (IOException ex) {
            LOG.error("", ex);
        }
        finally {
            IOUtils.closeQuietly(data);
        }
    }
}
