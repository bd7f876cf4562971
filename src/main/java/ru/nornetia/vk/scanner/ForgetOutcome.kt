package ru.nornetia.vk.scanner

// Исход отвязки на сервере: выполнено или уже было отвязано.
enum class ForgetOutcome { DONE, ALREADY_FORGOTTEN_ON_SITE }
