package ru.nornetia.vk.scanner

/** Ссылка на [StaffActivity.enroll]. */
internal class EnrollReference(private val receiver: StaffActivity) : () -> Unit by receiver::enroll
