package crypto

import app.util.DesUtil
import org.apache.commons.codec.binary.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric text cipher over a byte key (DES/ECB/PKCS5Padding, as DesUtil, on the key's first 8
 * bytes), giving Base64 text.
 */
class StringCipher(key: ByteArray) {
    private val keyBytes = key.copyOf(8)

    fun encrypt(text: String): String =
        Base64.encodeBase64String(DesUtil.encryptBytes(text.toByteArray(Charsets.UTF_8), keyBytes))

    fun decrypt(text: String): String {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "DES"))
        return String(cipher.doFinal(Base64.decodeBase64(text)), Charsets.UTF_8)
    }
}
