/*
 * Holds the confirmation text for each way of unlinking the phone: a title, an explanatory message
 * and an action label.
 */
package ru.nornetia.vk.scanner

internal enum class Unlink(val title: String, val message: String, val action: String) {
    ORD(
        "Отвязать телефон от Ординаторской?",
        "Для доступа к календарю снова понадобится QR-код.",
        "Отвязать"
    ),
    VK("Отвязать телефон от ВК?", "Для доступа к плану операций и документам снова понадобится QR-код.", "Отвязать"),
    /**
     * Unlike the other entries, its action removes the record only on the phone.
     */
    VK_LOCAL("Удалить привязку ВК на телефоне?", "Запись об устройстве останется на сервере ВК.", "Удалить на телефоне")
}
