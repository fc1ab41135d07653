/*
 * Converts strings to and from Base64 text holding DES/ECB/PKCS5Padding ciphertext, using one key
 * held in the object. encrypt turns text into default-charset bytes, passes them with the 8-byte
 * key to encryptBytes, and Base64-encodes the result. decrypt Base64-decodes its input and runs
 * the same cipher in decrypt mode. Both string methods log any exception through LogUtil.EX and
 * return null, while encryptBytes lets cipher exceptions reach its caller.
 */
package app.util

import org.apache.commons.codec.binary.Base64
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object  DesUtil {
    val key: String = String(Base64.decodeBase64("ZW5pcnNvdXY="))
    fun decrypt(src: String): String? {
        try {
            // copyOf(8) truncates or zero-pads the key bytes to the 8 bytes a DES key takes.
            // encrypt derives the key the same way, and both sides use the default charset, so a
            // round trip holds only under the same default charset.
            val secretK: ByteArray? = key.toByteArray(Charset.defaultCharset()).copyOf(8)
            val rawK: ByteArray? = Base64.decodeBase64(src)
            val skc: SecretKeySpec? = SecretKeySpec(secretK, "DES")
            val DES_instance: Cipher? = Cipher.getInstance("DES/ECB/PKCS5Padding")
            DES_instance?.init(Cipher.DECRYPT_MODE,skc)
            val decrpted_data: ByteArray? = DES_instance?.doFinal(rawK)
            return String(decrpted_data!!,Charset.defaultCharset())
        }catch (e: Exception){
            LogUtil.EX("DESUtil","decrypt error:$src",e)
            return null
        }
    }

    /**
     * Encrypts [data] with [keyBytes] using `DES/ECB/PKCS5Padding`.
     */
    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    fun encryptBytes(data: ByteArray?, keyBytes: ByteArray?): ByteArray {
        // Null data or a null key is rejected with IllegalArgumentException before any cipher is
        // created.
        data ?: throw IllegalArgumentException("Specified data must not be null")
        keyBytes ?: throw IllegalArgumentException("Specified key must not be null")
        val DES_instance: Cipher? = Cipher.getInstance("DES/ECB/PKCS5Padding")
        DES_instance?.init(Cipher.ENCRYPT_MODE,SecretKeySpec(keyBytes,"DES"))
        val encrypted_data: ByteArray? = DES_instance?.doFinal(data)
        return encrypted_data!!
    }

    fun encrypt(src : String) :String?{
        try {
            val secretK: ByteArray? = key.toByteArray(Charset.defaultCharset()).copyOf(8)
            val rawByte: ByteArray? = src.toByteArray(Charset.defaultCharset())
            val encryped_data: ByteArray? = encryptBytes(rawByte,secretK)
            // PKCS5 padding rounds the input up to whole 8-byte blocks. For example, 5 input bytes
            // become one 8-byte block, which Base64 encodes as 12 characters.
            return String(Base64.encodeBase64(encryped_data!!), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            LogUtil.EX("DESUtil","encrypt error:$src",e)
            return null
        }
    }
}
