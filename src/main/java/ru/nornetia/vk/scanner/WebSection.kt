/*
 * Pairs each section's label with the server that hosts it and a path on that server. The entries
 * are split between Server.CLINIC and Server.ORD, so a path only means something together with its
 * server.
 */
package ru.nornetia.vk.scanner

enum class WebSection(val title: String, val server: Server, val path: String) {
    CONSULT("Начать или продолжить приём", Server.CLINIC, "/consult"),
    REGISTRY("Реестр и поиск пациенток", Server.CLINIC, "/patients"),
    PLAN("Управлять планом и листом ожидания", Server.CLINIC, "/plan"),
    REMOTE("Обращения и ответы", Server.CLINIC, "/remote"),
    JOURNAL("Открыть журнал", Server.CLINIC, "/journal"),
    DEVICES("Устройства врачебного кабинета", Server.CLINIC, "/devices"),
    CALENDAR("Изменить календарь", Server.ORD, "/world/calendar"),
    MESSAGES("Сообщения студии", Server.ORD, "/notices"),
    SYSTEM("Состояние и задачи на рассмотрении", Server.ORD, "/world/system"),
    INCIDENTS("Сбои", Server.ORD, "/incidents"),
    AGENTS("Агенты и журнал", Server.ORD, "/agents"),
    DIAGNOSTICS("Подробный снимок системы", Server.ORD, "/system"),
    PASSWORD("Пароль и доступ", Server.ORD, "/password"),
    /**
     * Shares its path with CALENDAR. The two differ only by the #phone fragment.
     */
    ORD_DEVICES("Телефоны Ординаторской", Server.ORD, "/world/calendar#phone")
}
