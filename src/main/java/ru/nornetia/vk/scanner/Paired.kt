package ru.nornetia.vk.scanner

/** Пара устройства: id устройства и адрес сервера. */
data class Paired(val deviceId: String, val baseUrl: String)
