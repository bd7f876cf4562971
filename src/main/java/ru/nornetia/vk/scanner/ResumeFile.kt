package ru.nornetia.vk.scanner

/** Где продолжить работу: пациент, файл, страница и операция. */
data class ResumeFile(
    val patient: String,
    val file: String?,
    val page: Int,
    val operation: String?,
)
