/*
 * Runs the client end to end through ConfigCentre: it empties ZooKeeper and Redis, publishes
 * app.properties, starts AmberInit and then rewrites the file's node three times. Updates arrive
 * on watch threads, so the checks poll with ConfigCentre.await. RELOADS, DB and OTHER are static
 * collections that the test does not clear, so each expected count builds on the earlier steps and
 * the steps must keep their order.
 */
package com.ai.aif.amber.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.core.AmberInit;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.itest.AppCallback;
import com.ai.aif.amber.itest.Notifiers;
import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.JedisUtil;
import com.google.gson.Gson;

import java.util.Collections;

import org.junit.Test;

public class LiveUpdateTest {
    private static final String RECORD = "app.properties/127.0.0.1";
    /**
     * Redis key the test waits for as the sign that a node change has been handled.
     */
    private static final String LOAD_KEY = "load_app.properties_127.0.0.1";

    @Test
    public void aPublishedChangeReachesItsCallbackTheCacheTheNotifiersAndTheRecord() throws Exception {
        ConfigCentre.reset();
        String firstId = ConfigCentre.publish("app.properties", "db.url=one\nmq.host=a\n");
        AmberInit.init();
        GetFilesPathValue files = GetFilesPathValue.getInstance();
        assertEquals("one", files.getPropertiesConfig("app.properties").getProperty("db.url"));
        // Snapshot of the machine record, whose md5 is compared later to see that the client
        // rewrote it.
        MachineBean before = record();

        // the same DFS id under a new time stamp calls nobody
        ConfigCentre.setNode("app.properties", "20300101000000", firstId);
        // Once the change is handled, RELOADS still holds its one entry, so an unchanged DFS id
        // reloads nothing.
        ConfigCentre.await(() -> JedisUtil.get(LOAD_KEY) != null);
        assertEquals(1, AppCallback.RELOADS.size());

        ConfigCentre.publish("app.properties", "db.url=two\nmq.host=a\n");
        ConfigCentre.await(() -> AppCallback.RELOADS.size() == 2);
        assertEquals("db.url=two\nmq.host=a\n", AppCallback.RELOADS.get(1));
        assertEquals("two", files.getPropertiesConfig("app.properties").getProperty("db.url"));
        // Only db.url changed, so DB gets one map holding that key alone, and OTHER gets nothing.
        assertEquals(Collections.singletonList(Collections.singletonMap("db.url", "1")), Notifiers.DB);
        assertTrue(Notifiers.OTHER.isEmpty());
        ConfigCentre.await(() -> !before.getMd5().equals(record().getMd5()));
        assertTrue(record().isOk());

        // a removed key and an added one
        ConfigCentre.publish("app.properties", "mq.host=a\ncache.size=9\n");
        ConfigCentre.await(() -> AppCallback.RELOADS.size() == 3);
        ConfigCentre.await(() -> Notifiers.OTHER.size() == 1);
        // DB gets its second map and OTHER its first; the two are equal and hold two keys, one for
        // each key that changed.
        assertEquals(2, Notifiers.DB.size());
        assertEquals(Notifiers.DB.get(1), Notifiers.OTHER.get(0));
        assertEquals(2, Notifiers.OTHER.get(0).size());
    }

    /**
     * Wraps checked exceptions so the call can be used inside await's BooleanSupplier lambdas.
     */
    private static MachineBean record() {
        try {
            return new Gson().fromJson(ConfigCentre.read(PathCreator.getConfigPath() + RECORD), MachineBean.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
