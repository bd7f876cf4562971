/*
 * Lists the chief pages, each with a fixed Russian display title; ordinal and entries follow the
 * declaration order.
 */
package ru.nornetia.vk.scanner

enum class ChiefPage(val title: String) {
    HOME("Мир врача"),
    CLINIC("Врачебный кабинет"),
    ADMIN("Админка"),
    DAY("Рабочий день"),
    SYSTEM("Система"),
    CONSULT("Я на приёме"),
    PATIENTS("Пациентки"),
    VISITS("Сохранённые приёмы"),
    OPS("План операций"),
    DOCS("Документы и сканер"),
    REMOTE("Заочные обращения"),
    JOURNAL("Журнал доступа"),
    DEVICES("Подключения и устройства"),
}
