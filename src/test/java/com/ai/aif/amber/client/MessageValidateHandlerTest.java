/*
 * Checks that genValidateCode yields a 32-character code. The code ignores CR and LF in the text
 * but changes when one character of the key or the text changes, and a null key is refused with
 * IllegalArgumentException.
 */
package com.ai.aif.amber.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MessageValidateHandlerTest {

    @Test
    public void lineBreaksDoNotChangeTheCodeButTheKeyAndTextDo() {
        String code = MessageValidateHandler.genValidateCode("secret-key", "a=1b=2");
        assertEquals(32, code.length());
        assertEquals(code, MessageValidateHandler.genValidateCode("secret-key", "a=1\r\nb=2\n"));
        assertNotEquals(code, MessageValidateHandler.genValidateCode("secret-kez", "a=1b=2"));
        assertNotEquals(code, MessageValidateHandler.genValidateCode("secret-key", "a=1b=3"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullKeyIsRefused() {
        MessageValidateHandler.genValidateCode(null, "a=1");
    }
}
