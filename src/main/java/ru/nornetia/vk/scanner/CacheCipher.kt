/*
 * Encrypts and decrypts local cache bytes, returning CryptResult; deleteKey may throw
 * KeyStoreException.
 */
package ru.nornetia.vk.scanner

import java.security.KeyStoreException

/** Симметричное шифрование локального кэша. */
interface CacheCipher {
    fun decrypt(blob: ByteArray): CryptResult

    @Throws(KeyStoreException::class)
    fun deleteKey()

    fun encrypt(plain: ByteArray): CryptResult
}
