package ru.nornetia.vk.scanner

// Automatic loads never prompt and are refused; explicit ones ask for the fingerprint
suspend fun MainActivity.calendarFingerprintAllowed(
    automatic: Boolean,
    sources: List<FeedSource>,
): Boolean = !automatic && askFingerprint(sources[0].server)
