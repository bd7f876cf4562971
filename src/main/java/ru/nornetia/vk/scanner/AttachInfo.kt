package ru.nornetia.vk.scanner

/** Данные вложения: идентификатор, проверочный код и срок жизни. */
class AttachInfo(val attachId: String, val checkCode: String, val expiresIn: Int)
