/*
 * Holds one module-level table that maps each access-right key to its human-readable Russian
 * title.
 */
package ru.nornetia.vk.scanner

/**
 * linkedMapOf keeps insertion order, so iterating the map yields the rights in the order written
 * here. They are grouped by area: the registry and medical record, visits, the operation plan,
 * files, remote requests, devices, administration and Ordinatorskaya sections. Looking up a key
 * that is not listed returns null. A repeated key would replace the earlier title but keep the
 * earlier position. The value is a LinkedHashMap, so code in the module can add or change entries
 * at runtime.
 */
internal val accessTitles = linkedMapOf(
    "registry" to "Видеть список, имя и контакты пациентки",
    "contact_edit" to "Исправлять контакты и регистрационные сведения",
    "patient_create" to "Создавать карточку пациентки",
    "clinical_read" to "Читать анамнез, диагнозы и медицинские поля карточки",
    "clinical_edit" to "Редактировать медицинские поля карточки",
    "assign_doctor" to "Назначать или менять лечащего врача",
    "visit_read" to "Просматривать сохранённые приёмы",
    "visit_edit" to "Создавать и редактировать собственные приёмы и черновики",
    "visit_print" to "Формировать или печатать лист приёма",
    "clinical_note" to "Добавлять и редактировать свои медицинские пометки",
    "clinical_delete" to "Удалять медицинскую запись или приём",
    "plan_read" to "Видеть расписание операций",
    "plan_schedule" to "Менять дату, время, клинику и порядок",
    "plan_request" to "Добавлять предварительную запись в расписание",
    "plan_clinical" to "Видеть клинические сведения плана",
    "plan_edit_clinical" to "Назначать операцию и менять клинический статус",
    "plan_cancel" to "Отменять операцию",
    "file_upload" to "Прикреплять файл или скан к карточке",
    "patient_documents_inbox" to "Разбирать входящие документы пациенток",
    "file_open" to "Открывать вложения, анализы и документы",
    "file_download" to "Показывать кнопку скачивания или печати документа",
    "file_delete" to "Удалять вложения",
    "remote_queue" to "Видеть очередь и организационный статус",
    "remote_read" to "Читать обращение с вложениями",
    "remote_reply" to "Готовить и отправлять медицинский ответ",
    "remote_consent" to "Открывать согласие из обращения",
    "remote_status" to "Менять статус обработки обращения",
    "remote_link" to "Привязывать обращение к карточке пациентки",
    "remote_delete" to "Удалять заочное обращение",
    "own_devices_view" to "Видеть собственные подключённые устройства",
    "own_devices_revoke" to "Отзывать доступ собственного устройства",
    "other_devices" to "Подключать или отключать устройства других сотрудников",
    "audit_full" to "Открывать общий журнал доступа",
    "user_approval" to "Одобрять регистрацию и управлять правами сотрудников",
    "ord_calendar" to "Открывать «Мой календарь» Ординаторской",
    "ord_day" to "Открывать раздел «Рабочий день» Ординаторской",
    "ord_system" to "Открывать «Систему» Ординаторской и менять настройки своего экрана",
    "ai_hints" to "Видеть подсказки ИИ по анализам"
)
