/*
 * Coordinates the calendar side of a paired device. Every server call goes through withToken,
 * which retries once with a forced token when the server answers token_invalid. loadCalendar
 * fetches a feed, saves the raw response to CalendarCache only when it covers today, and falls
 * back to the saved copy on a network error. openCalendar tries the saved copy first and only then
 * delegates to loadCalendar. openAll and loadAll run one of these per FeedSource, in order,
 * through each. Fingerprint prompts come from the askFingerprint callback; a declined prompt
 * surfaces as fingerprint_cancelled, which each never turns into a per-group result.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

public object OrdCore {

    /** Сохранённая копия календаря [Feed.OPS] без обращения к серверу; `null`, если копии нет или она не разбирается. */
    public fun savedPlan(cache: CalendarCache): CalendarView? {
        // Any non-Data load, including a cache that needs a fingerprint, yields null, because this
        // path never prompts.
        val data = cache.load() as? CacheLoad.Data ?: return null
        val window = try {
            Feed.OPS.parse(data.raw)
        } catch (e: ApiException) {
            return null
        }
        // Uses the same true, true flags as fromCache uses for views built from a saved copy.
        return CalendarView(window, true, true)
    }

    /** Выполняет [block] с токеном; если сервер ответил `token_invalid`, берёт новый токен и повторяет один раз. */
    public suspend fun <T> withToken(
        token: suspend (force: Boolean) -> String,
        block: (String) -> T
    ): T =
        try {
            // The first call uses the current token. Only an ApiException with code token_invalid
            // triggers one retry with force=true, and a failure of that retry propagates
            // unchanged. block therefore may run twice.
            block(token(false))
        } catch (e: ApiException) {
            if (e.code != "token_invalid") throw e
            block(token(true))
        }

    public suspend fun check(
        paired: Paired,
        token: suspend (force: Boolean) -> String,
        transport: Transport
    ): CalendarCheck =
        withToken(token) { ApiClient(paired.baseUrl, transport).calendarCount(it, 31) }

    /** Проверяет, что пара ещё действует, запросом календаря [Feed.OPS] на сегодня; ответ не используется. */
    public suspend fun checkPlan(
        paired: Paired,
        token: suspend (force: Boolean) -> String,
        transport: Transport
    ) {
        // Only success or failure matters: any ApiException, including one from the forced retry,
        // reaches the caller.
        withToken(token) {
            ApiClient(paired.baseUrl, transport)
                .calendarRaw(it, CalendarLogic.today(), 1, Feed.OPS)
        }
    }

    /** Разбирает текст QR; ожидается только QR пары. */
    public fun pairScan(text: String): QrScan.Pair = when (val scan = QrPayload.parse(text)) {
        is QrScan.Pair -> scan
        is QrScan.Attach -> throw QrException(
            if (scan.host == Server.ORD.productionHost) "attach_not_in_ord" else "qr_expected_pair_ord"
        )
    }

    public suspend fun loadCalendar(
        paired: Paired,
        token: suspend (force: Boolean) -> String,
        transport: Transport,
        from: LocalDate,
        days: Int,
        cache: CalendarCache,
        nowMs: Long = System.currentTimeMillis(),
        feed: Feed = Feed.MY,
        askFingerprint: suspend () -> Boolean
    ): CalendarView {
        val raw = try {
            // Only ApiException is mapped. A failure with code network switches to the saved copy
            // instead of failing the call.
            withToken(token) { ApiClient(paired.baseUrl, transport).calendarRaw(it, from, days, feed) }
        } catch (e: ApiException) {
            when (e.code) {
                // Устройство отозвано или не имеет прав: удаляем сохранённую копию и пробрасываем ошибку.
                "device_revoked", "chief_only", "forbidden_role", "device_unknown" -> {
                    // The copy is wiped before rethrowing, so a device that lost access keeps no
                    // readable calendar.
                    cache.wipe()
                    throw e
                }
                // Нет сети: показываем сохранённую копию.
                "network" -> return fromCache(cache, feed, askFingerprint)
                else -> throw e
            }
        }
        // Parsing runs before saving, so a response that feed.parse rejects throws here and is
        // never written to the cache.
        val window = feed.parse(raw)
        val date = CalendarLogic.today(nowMs)
        // A response is saved only if its window covers today. For example, loading a range that
        // starts next week leaves the cache untouched, and exists then reports whether an older
        // copy is present.
        val exists = if (window.covers(date, date)) save(cache, raw, askFingerprint) else cache.exists()
        // Если свежая копия не сохранена, сообщаем, что осталось в кэше от прошлого раза.
        val copy = if (exists) PreviousCopy.Unavailable else inspectPreviousCopy(cache, feed)
        // The false flag distinguishes a view fresh from the server from the cached views built
        // with true.
        return CalendarView(window, false, exists, copy)
    }

    /**
     * Открывает календарь группы для режима [mode] и даты [anchor]. При [gate] сначала спрашивает
     * отпечаток. Если сохранённая копия (кроме [Feed.OPS]) синхронизирована сегодня и покрывает
     * видимые дни, а [refresh] не задан, отдаёт её без запроса к серверу; иначе загружает с сервера.
     */
    public suspend fun openCalendar(
        paired: Paired,
        token: suspend (force: Boolean) -> String,
        transport: Transport,
        cache: CalendarCache,
        nowMs: Long = System.currentTimeMillis(),
        feed: Feed = Feed.MY,
        gate: Boolean = true,
        mode: CalMode = CalMode.DAY,
        anchor: LocalDate = CalendarLogic.today(nowMs),
        refresh: Boolean = false,
        askFingerprint: suspend () -> Boolean
    ): CalendarView {
        // openAll passes gate=false because it has already asked once for all groups.
        if (gate && !askFingerprint()) throw ApiException("calendar_needs_finger")
        // readCopy may itself prompt when the cache is locked, and it throws fingerprint_cancelled
        // if the prompt is declined.
        val window = readCopy(cache, feed, askFingerprint)
        val list = CalendarLogic.visibleDays(mode, anchor)
        // The OPS feed is always reloaded from the server. Other feeds reuse the copy only if it
        // was synced today and covers every day from the first to the last visible day; if even
        // one visible day is missing, the server is asked.
        if (feed != Feed.OPS && !refresh && window != null &&
            CalendarLogic.syncedToday(window, nowMs) && window.covers(list.first(), list.last())
        ) {
            return CalendarView(window, false, true)
        }
        // The requested range comes from loadFrom and loadDays for the mode and anchor, not from
        // the visible list.
        return loadCalendar(
            paired, token, transport,
            CalendarLogic.loadFrom(mode, anchor), CalendarLogic.loadDays(mode),
            cache, nowMs, feed, askFingerprint
        )
    }

    /**
     * Открывает календари всех групп по очереди после одного запроса отпечатка. Сбой группы
     * записывается в её результат; если не удалась ни одна, бросается ошибка первой группы.
     */
    public suspend fun openAll(
        sources: List<FeedSource>,
        transport: Transport,
        nowMs: Long = System.currentTimeMillis(),
        mode: CalMode = CalMode.DAY,
        askFingerprint: suspend () -> Boolean
    ): Map<Feed, FeedOutcome> {
        // An empty list is rejected, so each always has at least one outcome when it reads the
        // first.
        require(sources.isNotEmpty())
        if (!askFingerprint()) throw ApiException("calendar_needs_finger")
        return each(sources, throwIfAllFailed = true) { s ->
            openCalendar(
                s.paired, s.token, transport, s.cache, nowMs, s.feed,
                gate = false, mode = mode, askFingerprint = askFingerprint
            )
        }
    }

    /**
     * Загружает календари всех групп с даты [from]. Ошибки групп остаются в их результатах
     * и не бросаются, даже если не удалась ни одна.
     */
    public suspend fun loadAll(
        sources: List<FeedSource>,
        transport: Transport,
        from: LocalDate,
        nowMs: Long = System.currentTimeMillis(),
        mode: CalMode = CalMode.DAY,
        askFingerprint: suspend () -> Boolean
    ): Map<Feed, FeedOutcome> {
        require(sources.isNotEmpty())
        // There is no up-front prompt here; loadCalendar asks only when saving or reading a locked
        // copy needs it.
        return each(sources, throwIfAllFailed = false) { s ->
            loadCalendar(
                s.paired, s.token, transport, from, CalendarLogic.loadDays(mode),
                s.cache, nowMs, s.feed, askFingerprint
            )
        }
    }

    /**
     * Общий цикл по группам для [openAll] и [loadAll]: собирает результат каждой группы и при
     * [throwIfAllFailed] бросает ошибку первой группы, если ни одна не дала календарь.
     */
    private suspend fun each(
        sources: List<FeedSource>,
        throwIfAllFailed: Boolean,
        one: suspend (FeedSource) -> CalendarView
    ): Map<Feed, FeedOutcome> {
        // LinkedHashMap keeps the order of sources, so first() below is the first group's outcome.
        // A repeated feed overwrites the earlier entry but keeps its position.
        val out = LinkedHashMap<Feed, FeedOutcome>()
        for (s in sources) {
            val outcome = try {
                FeedOutcome(one(s), null)
            } catch (e: ApiException) {
                // Отмену отпечатка не превращаем в сбой группы: пробрасываем сразу.
                when (e.code) {
                    "fingerprint_cancelled" -> throw e
                    else -> FeedOutcome(null, e)
                }
            }
            out[s.feed] = outcome
        }
        if (throwIfAllFailed && out.values.all { it.view == null }) {
            // When every view is null, each outcome was built with an error, so the first group's
            // error is thrown.
            throw out.values.first().error!!
        }
        return out
    }

    /** Читает сохранённую копию календаря; `null`, если её нет или она не разбирается. */
    private suspend fun readCopy(
        cache: CalendarCache,
        feed: Feed,
        askFingerprint: suspend () -> Boolean
    ): CalWindow? {
        // After a successful prompt, a locked cache is loaded a second time. If it is still not
        // Data, null is returned.
        val load = cache.load().let {
            if (it is CacheLoad.NeedsFingerprint) {
                if (!askFingerprint()) throw ApiException("fingerprint_cancelled")
                cache.load()
            } else it
        }
        if (load !is CacheLoad.Data) return null
        return try {
            feed.parse(load.raw)
        } catch (_: ApiException) {
            cache.wipe() // битую копию удаляем
            null
        }
    }

    /**
     * Never prompts and never wipes. A locked copy is reported as Locked, and a copy that no
     * longer parses as Unavailable, unlike readCopy, which deletes it.
     */
    private fun inspectPreviousCopy(cache: CalendarCache, feed: Feed): PreviousCopy =
        when (val load = cache.load()) {
            is CacheLoad.Data ->
                try {
                    feed.parse(load.raw)
                    PreviousCopy.Readable(load.savedAtMs)
                } catch (_: ApiException) {
                    PreviousCopy.Unavailable
                }
            is CacheLoad.NeedsFingerprint -> PreviousCopy.Locked
            else -> PreviousCopy.Unavailable
        }

    /**
     * Сохраняет ответ в кэш, не больше двух попыток: после сброса ключа кэш очищается и запись
     * повторяется, отпечаток спрашивается только на первой попытке.
     */
    private suspend fun save(cache: CalendarCache, raw: String, askFingerprint: suspend () -> Boolean): Boolean {
        // Trace: KeyReset on the first pass wipes the cache and loops, then Done on the second
        // pass returns true. NeedsFingerprint prompts and retries on the first pass but returns
        // false on the second. Two KeyResets fall through to false.
        repeat(2) { pass ->
            when (val result = cache.save(raw)) {
                is CryptResult.Done -> return true
                is CryptResult.Failed -> return false
                is CryptResult.KeyReset -> cache.wipe()
                is CryptResult.NeedsFingerprint -> {
                    if (pass > 0 || !askFingerprint()) return false
                }
            }
        }
        return false
    }

    /**
     * Reached only on a network error. Unlike readCopy, a parse failure is not caught here and
     * propagates from feed.parse.
     */
    private suspend fun fromCache(
        cache: CalendarCache,
        feed: Feed,
        askFingerprint: suspend () -> Boolean
    ): CalendarView {
        val load = cache.load().let { first ->
            if (first is CacheLoad.NeedsFingerprint) {
                if (!askFingerprint()) throw ApiException("fingerprint_cancelled")
                cache.load()
            } else {
                first
            }
        }
        return when (load) {
            is CacheLoad.Data -> CalendarView(feed.parse(load.raw), true, true)
            is CacheLoad.NeedsFingerprint -> throw ApiException("fingerprint_not_linked")
            is CacheLoad.Expired -> throw ApiException("ops_copy_expired")
            // Копии нет: различаем, истекла ли она раньше или её не было вовсе.
            else -> throw ApiException(
                if (cache.wasExpired) "ops_copy_expired" else "calendar_offline_empty"
            )
        }
    }

    /**
     * Отвязывает устройство на сервере и удаляет локальные копию календаря, ключ и пару.
     * Если сервер уже не знает устройство, это не ошибка: результат [ForgetOutcome.ALREADY_FORGOTTEN_ON_SITE].
     */
    public suspend fun forget(
        paired: Paired,
        token: suspend (force: Boolean) -> String,
        keys: KeyHolder,
        store: PairedStore,
        transport: Transport,
        cache: CalendarCache? = null
    ): ForgetOutcome {
        val outcome = try {
            withToken(token) { ApiClient(paired.baseUrl, transport).forget(it) }
            ForgetOutcome.DONE
        } catch (e: ApiException) {
            // Only device_revoked and device_unknown count as already forgotten. Any other error
            // is thrown before local data is touched.
            if (e.code != "device_revoked" && e.code != "device_unknown") throw e
            ForgetOutcome.ALREADY_FORGOTTEN_ON_SITE
        }
        // Local cleanup runs only after the server call succeeded or reported the device gone, in
        // this order: cache, key, then pairing.
        cache?.wipe()
        keys.deleteKey()
        store.clear()
        return outcome
    }
}
