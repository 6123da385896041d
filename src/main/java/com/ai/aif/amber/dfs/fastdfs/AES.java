/*
 * Encrypts and decrypts bytes and hex strings with AES in CBC mode with PKCS5 padding. The
 * constructor turns the key string into a 128-bit key and sets up one cipher for each direction,
 * both using the same static IV. Text encoded by one instance therefore decodes in any other
 * instance built from the same key string. Hex conversion goes through SecurityUtils.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.fastdfs.inter.ISecurity;
import com.ai.aif.amber.exception.AmberException;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES 安全编码组件
 */
public class AES implements ISecurity {

    private static String strDefaultKey = "<DEFAULT_KEY>";
    private static byte[] iv = { (byte) 0xF4, 0x23, (byte) 0xE7, 0x41, 0x2D, (byte) 0xA9, 0x5F, (byte) 0xEA,
            (byte) 0xF1, 0x2D, 0x37, (byte) 0xBE, 0x20, 0x01, 0x54, 0x37 };
    /**
     * Shared by every instance; encryption and decryption must use the same IV, or the first block
     * of the plaintext comes out wrong.
     */
    private static AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    private AES() throws AmberException {
        this(strDefaultKey);
    }

    /**
     * Package-private; the upload and download code builds one per call with the caller's key, and
     * any failure, including a null key string, surfaces as AmberException.
     */
    AES(String strKey) throws AmberException {
        try {
            Key key = getKey(strKey.getBytes());
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (Exception ex) {
            throw new AmberException("AES初始化失败", ex);
        }
    }

    /**
     * 转换密钥
     *
     * @param keyValue   二进制密钥
     * @return Key 密钥
     */
    private static Key getKey(byte[] keyValue) throws AmberException {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // SHA1PRNG seeded before first use repeats, so the same key string gives the same key
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(keyValue);
            // Seeding the generator from the key bytes lets a key string of any length yield a
            // 128-bit key.
            kgen.init(128, random);
            return kgen.generateKey();
        } catch (Exception ex) {
            throw new AmberException("获取密钥失败", ex);
        }
    }

    /**
     * 加密字节数组
     *
     * @param sourceArray 源数据
     * @return byte[] 加密后的数组
     */
    @Override
    public byte[] encrypt(byte[] sourceArray) throws AmberException {
        try {
            // doFinal resets the cipher, so the instance can be reused; output is padded up to the
            // next 16-byte block, e.g. 5 bytes become 16 and 16 bytes become 32.
            return encryptCipher.doFinal(sourceArray);
        } catch (Exception ex) {
            throw new AmberException("AES加密失败", ex);
        }
    }

    /**
     * 加密字符串
     *
     * @param source  源字符串
     * @return 十六进制密文
     * @throws AmberException
     */
    @Override
    public String encode(String source) throws AmberException {
        // getBytes uses the platform default charset, as does decode, so both ends need the same
        // default.
        return SecurityUtils.byte2Hex(encrypt(source.getBytes()));
    }

    /**
     * 解密字节数组
     *
     * @param encryptArray   密文
     * @return 解密后的数组
     * @throws AmberException
     */
    @Override
    public byte[] decrypt(byte[] encryptArray) throws AmberException {
        try {
            return decryptCipher.doFinal(encryptArray);
        } catch (Exception ex) {
            throw new AmberException("AES解密失败", ex);
        }
    }

    /**
     * 解密字符串
     *
     * @param encrypt     十六进制密文
     * @return 解密后的字符串
     * @throws AmberException
     */
    @Override
    public String decode(String encrypt) throws AmberException {
        try {
            // Errors from decrypt, such as a wrong key or bad padding, get wrapped a second time
            // here.
            return new String(decrypt(SecurityUtils.hex2Byte(encrypt)));
        } catch (Exception ex) {
            throw new AmberException("AES解密失败", ex);
        }
    }

    public static void main(String[] args) throws AmberException {
        String text = "<SAMPLE_TEXT>";// 需要加密的文本
        String encrypt = new AES().encode(text);
        System.out.println("encrypt text:" + encrypt);

        System.out.println("decrypt text:" + new AES().decode(encrypt));
    }

}
