/*
 * Checks the DFS facade: uploaded text downloads intact under its id, encrypted uploads need the
 * same method and key to decode, and file sizes print in binary units.
 */
package com.ai.aif.amber.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.exception.AmberException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DfsFactoryTest {
    private final DfsFactory dfs = new DfsFactory();

    @Test
    public void uploadedContentDownloadsUnderItsId() {
        String id = dfs.doUpload("a=1\nb=值\n", "app.properties");
        assertTrue(id, id.startsWith("group1/"));
        // A null method and key mean a plain download of the stored bytes.
        assertEquals("a=1\nb=值\n", new String(dfs.doDownload(id, null, null), StandardCharsets.UTF_8));
    }

    @Test
    public void encryptedContentNeedsTheSameMethodAndKey() {
        for (String method : new String[] {"DES", "AES"}) {
            String id = dfs.doUpload("secret=1", "db.properties", method, "the-key");
            // Without the method, the stored bytes come back still encrypted, so they differ from
            // the plain text.
            assertNotEquals("secret=1", new String(dfs.doDownload(id, null, null), StandardCharsets.UTF_8));
            assertEquals("secret=1", new String(dfs.doDownload(id, method, "the-key"), StandardCharsets.UTF_8));
            try {
                dfs.doDownload(id, method, "wrong-key");
                throw new AssertionError(method + " decrypted with a wrong key");
            } catch (AmberException expected) {
                // refused
            }
        }
    }

    @Test
    public void readableFileSize() {
        assertEquals("0", FastDfsFactory.readableFileSize(0));
        assertEquals("512 B", FastDfsFactory.readableFileSize(512));
        // 1536 / 1024 = 1.5 gives 1.5 KB, whole values drop the decimal so 2 * 1024 * 1024 gives 2
        // MB, and 0 prints without a unit.
        assertEquals("1.5 KB", FastDfsFactory.readableFileSize(1536));
        assertEquals("2 MB", FastDfsFactory.readableFileSize(2L * 1024 * 1024));
    }
}
