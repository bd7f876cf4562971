package ru.nornetia.vk.scanner

// What is known of the saved offline copy of a calendar feed.
sealed class PreviousCopy {
    class Readable(val savedAtMs: Long?) : PreviousCopy()
    object Locked : PreviousCopy()
    object Unavailable : PreviousCopy()
}
