/*
 * Creates and uses a per-server ECDSA P-256 signing key inside Android Keystore. createKey deletes
 * any entry under the server's alias, generates a new pair (StrongBox first, then plain Keystore)
 * and returns the encoded public key. trySign later loads the private key under the same alias and
 * turns Keystore failures into SignResult values instead of throwing. The only state is the
 * KeyStore, loaded once, and an alias fixed from the server, so two instances for one server share
 * one entry.
 */
package ru.nornetia.vk.scanner

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Реализация [KeyHolder] на Android Keystore:
 *  - ключ подписи: ECDSA P-256, `PURPOSE_SIGN`, non-exportable;
 *  - `setUserAuthenticationRequired(true)` — подписание требует аутентификации пользователя;
 *  - `setInvalidatedByBiometricEnrollment(true)` — смена отпечатков инвалидирует ключ;
 *  - StrongBox, если доступен (fallback на обычный Keystore).
 *
 * [trySign] НЕ показывает системный диалог аутентификации сама — она
 * возвращает [SignResult.NeedsFingerprint], если нужна аутентификация.
 */
class AndroidKeys(
    context: Context,
    server: Server = Server.CLINIC,
) : KeyHolder {
    /**
     * AndroidKeyStore must be loaded, here with a null parameter, before containsAlias, getKey or
     * deleteEntry can be used.
     */
    private val keyStore = KeyStore.getInstance(STORE).apply { load(null) }
    private val alias = aliasFor(server)

    override fun hasKey(): Boolean = keyStore.containsAlias(alias)

    override fun deleteKey() {
        if (hasKey()) keyStore.deleteEntry(alias)
    }

    override fun createKey(): ByteArray {
        // The old entry is removed first, so if every generation attempt fails no key remains and
        // hasKey reports false.
        deleteKey()
        // Сначала пробуем StrongBox; если не поддерживается — обычный Keystore.
        try {
            generate(strongBox = true)
        } catch (e: StrongBoxUnavailableException) {
            generate(strongBox = false)
        } catch (_: Exception) {
            deleteKey()
            generate(strongBox = false)
        }
        // The public key is read back from the certificate Keystore attaches to the new entry, in
        // its standard encoded form (X.509 SubjectPublicKeyInfo for EC keys).
        return keyStore.getCertificate(alias).publicKey.encoded
    }

    private fun generate(strongBox: Boolean) {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // Подписание требует аутентификации пользователя.
            .setUserAuthenticationRequired(true)
            // Смена отпечатков/добавление нового — инвалидация ключа.
            .setInvalidatedByBiometricEnrollment(true)
        // Окно аутентификации: ключ доступен AUTH_WINDOW_SECONDS секунд после
        // ввода учётных данных устройства.
        builder.setUserAuthenticationParameters(
            AUTH_WINDOW_SECONDS,
            KeyProperties.AUTH_DEVICE_CREDENTIAL,
        )
        // Set only on the first attempt, which is what lets createKey fall back when StrongBox is
        // missing.
        if (strongBox) builder.setIsStrongBoxBacked(true)
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            STORE,
        )
        generator.initialize(builder.build())
        generator.generateKeyPair()
    }

    /**
     * Missing alias gives NoKey; no device-credential authentication within AUTH_WINDOW_SECONDS
     * gives NeedsFingerprint; a key invalidated by biometric enrollment gives KeyReset; anything
     * else gives Failed with only the exception class name.
     */
    override fun trySign(data: ByteArray): SignResult {
        if (!hasKey()) return SignResult.NoKey
        return try {
            // Keystore entries have no password, hence null; the cast holds because generate
            // stores an EC key pair under this alias.
            val privateKey = keyStore.getKey(alias, null) as PrivateKey
            val signer = Signature.getInstance(SIGN_ALGORITHM)
            signer.initSign(privateKey)
            signer.update(data)
            SignResult.Signed(signer.sign())
        } catch (_: UserNotAuthenticatedException) {
            SignResult.NeedsFingerprint
        } catch (_: KeyPermanentlyInvalidatedException) {
            SignResult.KeyReset
        } catch (e: Exception) {
            SignResult.Failed(e.javaClass.simpleName)
        }
    }

    companion object {
        const val STORE = "AndroidKeyStore"
        const val ALIAS = "vk_scanner_device_key"
        const val SIGN_ALGORITHM = "SHA256withECDSA"

        /** Окно аутентификации при подписании (секунды). См. генерацию ключа. */
        const val AUTH_WINDOW_SECONDS = 300

        /**
         * An empty server key keeps the fixed ALIAS. Otherwise the key is embedded: key "lab"
         * gives "vk_scanner_lab_key", so each server gets its own key pair.
         */
        fun aliasFor(server: Server): String =
            if (server.key.isEmpty()) ALIAS else "vk_scanner_${server.key}_key"
    }
}
