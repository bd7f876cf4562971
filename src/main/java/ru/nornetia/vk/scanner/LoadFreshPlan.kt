package ru.nornetia.vk.scanner

import java.time.LocalDate

// Свежий план для одного источника; при необходимости спрашивает отпечаток для лечебницы.
suspend fun MainActivity.loadFreshPlan(source: FeedSource, from: LocalDate, mode: CalMode): FeedOutcome =
    OrdCore.loadAll(
        listOf(source), transport, from, mode = mode,
        askFingerprint = { clinicFingerprint() },
    ).getValue(Feed.OPS)
