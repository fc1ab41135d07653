/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding, using one fixed key built
 * from a Base64 constant when the object first loads. encrypt turns text into default-charset
 * bytes, encrypts them through encryptBytes, and returns Base64 text. decrypt reverses those
 * steps, and both return null after logging any failure.
 */
package app.consent

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec
import codec.Base64Util

object DESUtil {
    val key = Base64Util.decodeBase64("ZW5pcnNvdXY=").decodeToString()

    fun decrypt(src: String): String? {
        return try {
            // copyOf(8) truncates or zero-pads the key bytes to the 8 bytes DES requires, so the
            // same string always yields the same key.
            val byteKey = key.toByteArray(Charset.defaultCharset())
            val byteKey8 = byteKey.copyOf(8)
            val byteSrc = Base64Util.decodeBase64(src)

            val dec = Cipher.getInstance("DES/ECB/PKCS5Padding")
            dec.init(Cipher.DECRYPT_MODE, SecretKeySpec(byteKey8, "DES"))
            val byteData = dec.doFinal(byteSrc)
            // The result is decoded with the platform default charset, so text only round-trips
            // when both sides use the same charset.
            String(byteData, Charset.defaultCharset())
        } catch (e: Exception) {
            // Bad Base64, a wrong key or a padding mismatch all end here.
            LogUtil.logException("DESUtil", "decrypt error:$src", e)
            null
        }
    }

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    fun encryptBytes(byteSrc: ByteArray?, byteKey: ByteArray?): ByteArray {
        // A null argument throws IllegalArgumentException before the cipher is created.
        require(byteSrc != null) { "Specified data must not be null" }
        require(byteKey != null) { "Specified key must not be null" }
        val dec = Cipher.getInstance("DES/ECB/PKCS5Padding")
        dec.init(Cipher.ENCRYPT_MODE, SecretKeySpec(byteKey, "DES"))
        // PKCS5 padding always adds between 1 and 8 bytes; a 5-byte input becomes one 8-byte
        // block.
        return dec.doFinal(byteSrc)
    }

    fun encrypt(src: String): String? {
        return try {
            val byteKey = key.toByteArray(Charset.defaultCharset())
            val byteKey8 = byteKey.copyOf(8)
            val byteSrc = src.toByteArray(Charset.defaultCharset())
            val byteData = encryptBytes(byteSrc, byteKey8)
            // Base64 output for that 8-byte block is 12 characters, so output length grows in
            // steps of 8 bytes, shown as 12 characters each.
            String(Base64Util.encodeBase64(byteData), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            LogUtil.logException("DESUtil", "encrypt error:$src", e)
            null
        }
    }

}
