package ru.nornetia.vk.scanner

// Режим сканирования QR-кода.
enum class ScanKind { PAIR, ATTACH, PAIR_ORD }
