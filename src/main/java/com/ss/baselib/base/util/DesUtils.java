/*
 * Encrypts and decrypts strings with single DES, using a key made from a string, and carries the
 * ciphertext as Base64 text. encrypt and encryptExceeds76C differ only in Base64 line wrapping;
 * decrypt Base64-decodes its input first and reads the plaintext as UTF-8. Each call builds a
 * fresh key and Cipher, so no state is shared between calls.
 */
package com.ss.baselib.base.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtils {
    public static String decrypt(String data, String key) throws Exception {
        // DESKeySpec uses the first 8 bytes of the key, encoded in the platform default charset. A
        // shorter key throws InvalidKeyException, and keys that share their first 8 bytes act the
        // same.
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
        // "DES" without a mode or padding uses the provider's defaults, so encryption and
        // decryption must use the same transformation string to match.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] byteMi = Base64.decode(data, Base64.DEFAULT);
        byte[] byteMing = cipher.doFinal(byteMi);
        String plainText = new String(byteMing, "utf-8");
        return plainText;
    }

    public static String encrypt(String data, String key) throws Exception {
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptData = cipher.doFinal(data.getBytes("utf-8"));
        // Base64.DEFAULT inserts a line break every 76 output characters and at the end.
        String str = Base64.encodeToString(encryptData, Base64.DEFAULT);
        return str;
    }
    
    public static String encryptExceeds76C(String data, String key) throws Exception {
        DESKeySpec des = new DESKeySpec(key.getBytes());
        SecretKeyFactory instance = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = instance.generateSecret(des);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] result = cipher.doFinal(data.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 output on one line whatever its length.
        String string = Base64.encodeToString(result, Base64.NO_WRAP);
        return string;
    }
}
