/*
 * Encrypts and decrypts strings with single DES in ECB mode with PKCS5 padding, using a fixed key
 * held in a class field, and wraps the ciphertext in Base64. The public encrypt turns text into
 * platform-charset bytes, enciphers them and emits URL-safe, unchunked Base64, and the public
 * decrypt reverses these steps. Both public methods swallow every exception and return null. The
 * private byte-level overloads reject null arguments and let cipher exceptions propagate.
 */
package com.ss.baselib.base.stat.retrofit.ss;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * base64(DES(data, key, ECB))
 */
public final class DESUtils {

    /**
     * Only the first 8 bytes of this string in the platform charset are used as the key, as
     * getKeyBytes shows.
     */
    private static String DES_PASSWORD = "YOUR_KEY"; // 8

    /**
     * Decrypt data with DES algorithm
     *
     * @param data the data to decrypt
     * @param key  the key to use
     * @return decrypted data
     */
    private static byte[] decrypt(final byte[] data, final byte[] key) throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException {
        if (data == null) {
            throw new IllegalArgumentException("Specified data must not be null");
        }

        if (key == null) {
            throw new IllegalArgumentException("Specified key must not be null");
        }

        // ECB deciphers each 8-byte block on its own. Input whose length is not a multiple of 8,
        // or whose last block has invalid padding, makes doFinal throw.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(key));
        return cipher.doFinal(data);
    }

    /**
     * Encrypt data with DES algorithm
     *
     * @param data the data to encrypt
     * @param key  the key to use
     * @return encrypted data
     */
    private static byte[] encrypt(final byte[] data, final byte[] key) throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException {
        if (data == null) {
            throw new IllegalArgumentException("Specified data must not be null");
        }

        if (key == null) {
            throw new IllegalArgumentException("Specified key must not be null");
        }

        // Padding always adds 1 to 8 bytes: a 5-byte input becomes 8 bytes of ciphertext, and an
        // 8-byte input becomes 16.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
        return cipher.doFinal(data);
    }

    private static Key getKey(final byte[] key) {
        return new SecretKeySpec(key, "DES");
    }

    private static byte[] getKeyBytes(byte[] src) {
        // DES keys are 8 bytes, so a longer source is truncated and a shorter one is padded with
        // zero bytes. For example, a 3-byte source yields those 3 bytes followed by 5 zeros.
        return Arrays.copyOf(src, 8);
    }

    public static String decrypt(String in) {
        try {
            byte[] bytes = getKeyBytes(DES_PASSWORD.getBytes(Charset.defaultCharset()));

            // decodeBase64 accepts both the standard and the URL-safe alphabet, so output from
            // encrypt below decodes here.
            byte[] byteMi = Base64.decodeBase64(in);

            byte[] out = decrypt(byteMi, bytes);
            if (out == null) {
                return null;
            }

            // The text is rebuilt with the platform default charset, so it matches the encrypted
            // text only when both sides use the same charset.
            return new String(out, Charset.defaultCharset());
        } catch (Exception e) {
            return null;
        }
    }

    public static String encrypt(String in) {
        try {
            byte[] bytes = getKeyBytes(DES_PASSWORD.getBytes(Charset.defaultCharset()));

            // A null input throws here, and the catch turns it into a null return.
            byte[] byteReady = in.getBytes(Charset.defaultCharset());
            byte[] byteFS = encrypt(byteReady, bytes);

            // The flags mean no line chunking and the URL-safe alphabet, which in this codec also
            // leaves out '=' padding.
            return StringUtils.newStringUtf8(Base64.encodeBase64(byteFS, false, true));
        } catch (Exception e) {
            return null;
        }
    }
}
