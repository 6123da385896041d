/*
 * Encrypts and decrypts bytes and hex strings with DES, keyed by the first eight bytes of a key
 * string. The constructor prepares one cipher for each direction. The encode and decode pair
 * converts through hex via SecurityUtils and the platform default charset. The transformation is
 * just "DES", so mode and padding are the provider's defaults and must match on both ends.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.fastdfs.inter.ISecurity;
import com.ai.aif.amber.exception.AmberException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据加密标准
 */
public class DES implements ISecurity {
    private static final String DES = "DES";
    private static String strDefaultKey = "<DEFAULT_KEY>";
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    private DES() throws AmberException {
        this(strDefaultKey);
    }

    /**
     * Package-private and built per call; a null key string fails inside the try and is reported
     * as AmberException.
     */
    DES(String strKey) throws AmberException {
        try {
            Key key = getKey(strKey.getBytes());
            encryptCipher = Cipher.getInstance(DES);
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            decryptCipher = Cipher.getInstance(DES);
            decryptCipher.init(Cipher.DECRYPT_MODE, key);

        } catch (Exception ex) {
            throw new AmberException("DES加密失败", ex);
        }
    }

    /**
     * 转换密钥，取前8个字节，不足补0
     *
     * @param keyValue   二进制密钥
     * @return Key 密钥
     */
    private static Key getKey(byte[] keyValue) throws AmberException {
        // Example: the key string "abc" gives the bytes a, b, c followed by five zero bytes, while
        // a 12-byte string keeps only its first 8, so keys that share their first 8 bytes act as
        // the same key.
        byte[] keyBytes = new byte[8];
        for (int i = 0; i < keyValue.length && i < keyBytes.length; i++) {
            keyBytes[i] = keyValue[i];
        }
        return new SecretKeySpec(keyBytes, DES);
    }

    /**
     * 加密字节数组
     *
     * @param sourceArray   源数据
     * @return byte[] 加密后的数组
     */
    @Override
    public byte[] encrypt(byte[] sourceArray) throws AmberException {
        try {
            // doFinal resets the cipher, so the same instance serves the next call.
            return encryptCipher.doFinal(sourceArray);
        } catch (Exception ex) {
            throw new AmberException("DES加密失败", ex);
        }
    }

    /**
     * 解密字节数组
     *
     * @param encryptArray 密文
     * @return 解密后的数组
     * @throws AmberException
     */
    @Override
    public byte[] decrypt(byte[] encryptArray) throws AmberException {
        try {
            return decryptCipher.doFinal(encryptArray);
        } catch (Exception ex) {
            throw new AmberException("DES解密失败", ex);
        }
    }

    /**
     * 加密字符串
     *
     * @param source    源字符串
     * @return 十六进制密文
     * @throws AmberException
     */
    @Override
    public String encode(String source) throws AmberException {
        return SecurityUtils.byte2Hex(encrypt(source.getBytes()));
    }

    /**
     * 解密字符串
     *
     * @param encrypt   十六进制密文
     * @return 解密后的字符串
     * @throws AmberException
     */
    @Override
    public String decode(String encrypt) throws AmberException {
        try {
            // Errors already wrapped by decrypt are wrapped again here.
            return new String(decrypt(SecurityUtils.hex2Byte(encrypt)));
        } catch (Exception ex) {
            throw new AmberException("DES解密失败", ex);
        }
    }

    /**
     * Round-trip demo with the default key through two separate instances.
     */
    public static void main(String[] args) throws AmberException {
        String text = "<SAMPLE_TEXT>";// 需要加密的文本
        String encrypt = new DES().encode(text);
        System.out.println("encrypt text:" + encrypt);

        System.out.println("decrypt text:" + new DES().decode(encrypt));
    }

}
