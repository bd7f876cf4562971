/*
 * Lists document kinds, pairing each wire string with the label shown to the user.
 */
package ru.nornetia.vk.scanner

// Типы документа. wire — строковое значение типа, title — подпись для пользователя.
enum class DocType(val wire: String, val title: String) {
    LAB("lab", "Анализ"),
    DISCHARGE("discharge", "Выписка"),
    CONCLUSION("conclusion", "Заключение"),
    IMAGING("imaging", "УЗИ / МРТ / КТ"),
    OTHER("other", "Другое"),
}
