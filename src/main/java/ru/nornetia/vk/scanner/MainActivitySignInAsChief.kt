/*
 * Completes chief sign-in after the fingerprint check, then clears navigation, unlocks chief mode,
 * restores the pane and calendar, and reopens the interrupted patient or loads the directory or
 * today.
 */
package ru.nornetia.vk.scanner

/**
 * Вход начальника: подтверждаем пальцем, затем открываем календарь и
 * возвращаемся к пациенту. Поколение сверяем после ожидания: если вход уже
 * отменён или экран скрыт, ничего не открываем.
 */
internal suspend fun MainActivity.signInAsChief(
    position: CalendarPosition?, server: Server, generation: Int,
    point: ReturnPoint?,
) {
    // The title is the position's feed title, or a fixed label when there is none.
    val confirmed = askFingerprint(server, position?.feed?.title ?: "Вход · Начальник")
    if (!confirmed) {
        // Палец не подтверждён — показываем причину, если вход ещё актуален.
        if (generation == chiefLoginGeneration)
            chiefLoginError.value = Messages.forCode("fingerprint_cancelled")
        return
    }
    if (hidden || generation != chiefLoginGeneration) return
    navigation.clear()
    // Возврат к приборам начинается с главной страницы начальника.
    if ((point?.devices == true) || chiefPath.last() == ChiefPage.DEVICES) {
        // Both cases reset the path to home, but devices() opens only when the return point asks
        // for it.
        chiefPath.clear()
        chiefPath.add(ChiefPage.HOME)
        if (point?.devices == true) devices()
    }
    chiefUnlocked.value = true
    // Any other pane leaves the board's current pane unchanged.
    if (point != null && point.pane in setOf(
            Pane.ACCESS, Pane.MORE, Pane.CHANGES, Pane.DIAG, Pane.INBOX))
        board.pane = point.pane
    // These are read and cleared before loading, so this login uses them at most once.
    val back = resumeFile
    val patient = sheetId
    resumeFile = null; sheetId = null
    if (position != null) {
        loadOpenedCalendar(position)
        // Scroll is restored only if the calendar screen is actually shown.
        if (screen.value == Screen.Calendar) calendarScroll.scrollTo(resumeY)
    }
    if (back != null && !hidden && generation == chiefLoginGeneration)
        restorePatient(back, patient)
    else if (position == null && suspendedCapture.value == null)
        // Без календаря и отложенной съёмки открываем справочник или сегодняшний день.
        if (point?.pane == Pane.DIRECTORY) fetchChiefDirectory("", 0)
        else refreshToday()
}
