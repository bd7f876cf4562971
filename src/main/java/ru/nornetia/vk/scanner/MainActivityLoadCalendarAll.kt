/*
 * Delegates loading every feed to OrdCore, with a fingerprint check that refuses automatic loads
 * and prompts on explicit ones.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

suspend fun MainActivity.loadCalendarAll(
    sources: List<FeedSource>,
    from: LocalDate,
    mode: CalMode,
    automatic: Boolean,
): Map<Feed, FeedOutcome> = OrdCore.loadAll(
    sources,
    transport,
    from,
    mode = mode,
    askFingerprint = { calendarFingerprintAllowed(automatic, sources) },
)
