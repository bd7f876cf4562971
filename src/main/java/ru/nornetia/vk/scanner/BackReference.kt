package ru.nornetia.vk.scanner

/** Шаг назад — ссылка на [StaffActivity.back]. */
internal class BackReference(
    private val receiver: StaffActivity,
) : () -> Unit by receiver::back
