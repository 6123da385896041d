/*
 * Checks that DES and AES text encoded by one instance decodes in a fresh instance with the same
 * key and is refused with another key. It also checks that each class's main prints a two-line
 * sample round trip.
 */
package com.ai.aif.amber.dfs.fastdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ai.aif.amber.dfs.fastdfs.inter.ISecurity;
import com.ai.aif.amber.exception.AmberException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SecurityTest {

    @Test
    public void desTextDecodesInANewInstanceWithTheSameKeyOnly() {
        roundTripAndWrongKey(new DES("key-one1"), new DES("key-one1"), new DES("other-k2"));
    }

    @Test
    public void aesTextDecodesInANewInstanceWithTheSameKeyOnly() {
        roundTripAndWrongKey(new AES("key-one"), new AES("key-one"), new AES("other-key"));
    }

    private void roundTripAndWrongKey(ISecurity encoder, ISecurity sameKey, ISecurity otherKey) {
        // The encoded form must differ from the input, so an encoder that passes text through
        // unchanged fails here.
        String encoded = encoder.encode("name=值");
        assertNotEquals("name=值", encoded);
        assertEquals("name=值", sameKey.decode(encoded));
        try {
            otherKey.decode(encoded);
            throw new AssertionError("a wrong key decoded the text");
        } catch (AmberException expected) {
            // the wrong key is refused
        }
    }

    @Test
    public void mainMethodsEncodeAndDecodeTheSampleText() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 capture and restored in finally, even if a main
        // throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            DES.main(new String[0]);
            AES.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        // Four lines mean two per main; the second line of each is the decrypted sample, so the
        // two must match.
        assertEquals(4, lines.length);
        assertEquals("decrypt text:<SAMPLE_TEXT>", lines[1]);
        assertEquals(lines[1], lines[3]);
    }
}
