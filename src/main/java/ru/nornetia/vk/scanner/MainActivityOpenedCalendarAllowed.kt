package ru.nornetia.vk.scanner

// Asks for the server fingerprint, naming the feed being opened
suspend fun MainActivity.openedCalendarAllowed(source: FeedSource, feed: Feed): Boolean = askFingerprint(source.server, feed.title)
