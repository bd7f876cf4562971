/*
 * Extends Signer with the lifecycle of its key: hasKey checks for it, createKey generates it and
 * returns the public bytes, and deleteKey removes it.
 */
package ru.nornetia.vk.scanner

import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

/**
 * Key management on top of [Signer]: checking for, creating and deleting the key.
 */
interface KeyHolder : Signer {
    /** Whether the key exists. */
    fun hasKey(): Boolean
    /** Creates the key and returns its public part. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    /**
     * Generation failures surface as the checked exceptions declared above rather than as a null
     * or empty result.
     */
    fun createKey(): ByteArray
    /** Deletes whatever [createKey] made. */
    fun deleteKey()
}
