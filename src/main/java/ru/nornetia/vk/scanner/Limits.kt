package ru.nornetia.vk.scanner

/**
 * Size limits.
 */
object Limits {
    /** The largest file accepted, in bytes. */
    const val MAX_FILE_BYTES = 8 * 1024 * 1024
}
