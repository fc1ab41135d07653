/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding, using one fixed key held
 * in the object, and turns cipher bytes into Base64 text and back. The public encrypt and decrypt
 * methods each build an 8-byte key from that field, pass the bytes to the private cipher helpers
 * and convert through Base64Encoder. Any exception on either path is caught, so callers get null
 * instead of an error.
 */
package com.ez.commerce.utils

import android.util.Base64
import org.apache.commons.codec.binary.StringUtils
import java.nio.charset.Charset
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object DESUtil {

    /**
     * Decoded once, when the object is first used; its bytes in the platform default charset
     * become the key material.
     */
    private val key = String(Base64.decode("ZW5pcnNvdXY=", Base64.DEFAULT))
    private const val DES_ECB_ENCRYPTION_ALGORITHM = "DES/ECB/PKCS5Padding"

    fun encrypt(src: String): String? {
        return try {
            val keyData = key.toByteArray(Charset.defaultCharset())
            // DES needs exactly 8 key bytes, and copyOf(8) cuts longer key data and pads shorter
            // data with zero bytes.
            val keyByte = getKeyBytes(keyData)
            val encryptedBytes = encrypt(src.toByteArray(Charset.defaultCharset()), keyByte)
            StringUtils.newStringUtf8(Base64Encoder.encode(encryptedBytes, false, true))
        } catch (e: Exception) {
            null
        }
    }

    fun decrypt(src: String): String? {
        return try {
            val keyData = key.toByteArray(
                Charset.defaultCharset()
            )
            val keyByte = getKeyBytes(keyData)
            (Base64Encoder.decode(src))?.let { decrypt(it, keyByte) }?.let {
                String(it, Charset.defaultCharset())
            }
        } catch (ex: Exception) {
            null
        }
    }

    private fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        val securityKey = getKey(key)
        val cipher = Cipher.getInstance(DES_ECB_ENCRYPTION_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, securityKey)
        return cipher.doFinal(data)
    }

    private fun encrypt(data: ByteArray?, key: ByteArray?): ByteArray {
        requireNotNull(data) { "Specified data must not be null" }
        requireNotNull(key) { "Specified key must not be null" }
        val securityKey: Key = getKey(key)
        val cipher = Cipher.getInstance(DES_ECB_ENCRYPTION_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, securityKey)
        return cipher.doFinal(data)
    }

    private fun getKey(key: ByteArray): Key {
        return SecretKeySpec(key, "DES")
    }

    private fun getKeyBytes(key: ByteArray): ByteArray {
        return key.copyOf(8)
    }
}
