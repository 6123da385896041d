/*
 * Derives a validation code for a message from a key. Line breaks are stripped from the message,
 * the key and message are hashed together with MD5, and that digest is hashed again with a salt
 * cut from the front of the key.
 */
package com.ai.aif.amber.client;

import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageValidateHandler {
    /**
     * LOG为Logger对象
     */
    private static final Logger LOG = LoggerFactory.getLogger(MessageValidateHandler.class);

    private MessageValidateHandler() {

    }

    /**
     * 根据传入的key和消息，产生校验串（唯一缓存key值使用key的前一半作为salt）
     * 
     * @param keyCode key
     * @param message message
     * @return String
     */
    public static String genValidateCode(String keyCode, String message) {
        Validate.notNull(keyCode, "keyCode can't be null");
        AmberLog.log(LOG, AmberLog.Level.DEBUG,
                "MessageValidateHandler.genValidateCode 触发, message = [{}]", message);
        // The salt is the first length/2+1 characters, for example 6 characters of a 10-character
        // key.
        String salt = keyCode.substring(0, keyCode.length() / 2 + 1);
        // CRLF is removed before lone LF, so the same text yields the same code whatever its
        // line-ending style.
        String msg1 = message.replaceAll("\r\n", "");
        String msg2 = msg1.replaceAll("\n", "");
        String cacheCode = EncryptionUtil.md5(keyCode + msg2);
        String validCode = EncryptionUtil.md5(salt + cacheCode);
        AmberLog.log(LOG, AmberLog.Level.DEBUG, "MessageValidateHandler.genValidateCode 完成, validCode = [{}]",
                validCode);
        return validCode;
    }

}
