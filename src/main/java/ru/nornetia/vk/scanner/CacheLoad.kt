/*
 * Models each outcome of a cache read as one sealed type, so a `when` over CacheLoad must handle
 * the data case and every failure case.
 */
package ru.nornetia.vk.scanner

/** Результат чтения кэша:
 *
 *   - [NeedsFingerprint] — для чтения нужен отпечаток пальца.
 *   - [Expired] — кэш просрочен.
 *   - [Empty] — кэша нет.
 *   - [Lost] — кэш потерян.
 *   - [Data] — прочитанные данные и время сохранения, если оно известно. */
sealed class CacheLoad {
    /**
     * savedAtMs is null when the save time is not known.
     */
    class Data(val raw: String, val savedAtMs: Long?) : CacheLoad()
    object NeedsFingerprint : CacheLoad()
    object Expired : CacheLoad()
    object Empty : CacheLoad()
    object Lost : CacheLoad()
}
