/*
 * Encrypts and decrypts cache bytes with an AES-256-GCM key kept in Android Keystore under an
 * alias, usable for 300 seconds after strong biometric authentication. encrypt creates the key on
 * first use and puts the IV in front of the ciphertext. decrypt never creates a key: a missing key
 * reports KeyReset, because a new key could not open old blobs. Both calls run inside guard, which
 * turns authentication and invalidation exceptions into result values. After deleteKey, the next
 * encrypt generates a fresh key.
 */
package ru.nornetia.vk.scanner

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore AES/GCM.
 *
 * Зашифрованный blob: 12 байт IV, затем шифртекст с тегом.
 *
 * Типизированные исключения Android во всех публичных методах
 * превращаются в CryptResult, а не в падение репозитория.
 */
internal class AndroidCacheCipher(
    private val alias: String = ALIAS
) : CacheCipher {

    /**
     * AndroidKeyStore has to be loaded with a null parameter before getKey or containsAlias can be
     * used.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun encrypt(plain: ByteArray): CryptResult = guard {
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is passed, so the provider picks a random 12-byte GCM IV. The blob is therefore 12
        // + plain size + 16 bytes, so 100 plain bytes give 128.
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        CryptResult.Done(cipher.iv + cipher.doFinal(plain))
    }

    override fun decrypt(blob: ByteArray): CryptResult = guard {
        // The minimum is 28 bytes, an IV plus a 16-byte tag. That is exactly the size of an
        // encrypted empty input.
        if (blob.size < 12 + 16) return@guard CryptResult.Failed("short")
        val key = key(create = false) ?: return@guard CryptResult.KeyReset
        val cipher = Cipher.getInstance(TRANSFORM)
        // The 128-bit tag length matches the 16 bytes checked above, and the IV is read from the
        // first 12 bytes of the blob.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
        // doFinal checks the tag. A tampered blob, or one encrypted with another key, throws an
        // exception that guard reports as Failed.
        CryptResult.Done(cipher.doFinal(blob, 12, blob.size - 12))
    }

    override fun deleteKey() {
        // deleteKey does not go through guard, so a keystore exception here reaches the caller.
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    /**
     * Returns the stored key if there is one. Otherwise it returns null when create is false, or
     * generates a key and stores it under alias.
     */
    private fun key(create: Boolean): SecretKey? {
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) return null

        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // Ключ доступен 300 секунд после строгой биометрической аутентификации.
                setUserAuthenticationParameters(300, KeyProperties.AUTH_BIOMETRIC_STRONG)
            }
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    /**
     * The two Keystore exceptions are caught before Exception, so that each gets its own result.
     * If the general catch came first, both would be reported only as Failed.
     */
    private inline fun guard(block: () -> CryptResult): CryptResult = try {
        block()
    } catch (_: UserNotAuthenticatedException) {
        CryptResult.NeedsFingerprint
    } catch (_: KeyPermanentlyInvalidatedException) {
        CryptResult.KeyReset
    } catch (e: Exception) {
        CryptResult.Failed(e.javaClass.simpleName)
    }

    companion object {
        const val ALIAS = "vk_scanner_ord_cache_key"
        /**
         * Passing this alias to the constructor gives a key that is separate from the one under
         * ALIAS.
         */
        const val OPS_ALIAS = "vk_scanner_ops_cache_key"
        private const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
