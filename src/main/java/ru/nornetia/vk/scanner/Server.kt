/*
 * Pairs each system with its fixed production host, a display title and a key string.
 */
package ru.nornetia.vk.scanner

/**
 * The two systems this integration can attach to. Each has one fixed production host.
 */
enum class Server(val productionHost: String, val title: String, val key: String) {
    CLINIC("clinic.scanner.example", "ВК", ""),
    ORD("admin.scanner.example", "Ординаторская", "ord"),
}
