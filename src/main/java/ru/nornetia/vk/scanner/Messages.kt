/*
 * Turns stable error codes into Russian messages for the user, and into short log lines for the
 * journal. Two maps hold the texts. The shared dictionary serves both servers, and a smaller
 * override map applies only when the server is Server.ORD. forCode is the single lookup path: it
 * tries the override map for ORD, then the shared map, then a generic text chosen by HTTP status.
 * forException and logLine take an ApiException or QrException and read its code, plus its status
 * for ApiException. Any other Throwable gets a fixed text, or just its class name in the log. The
 * object holds only immutable maps, so the order of calls does not matter.
 */
package ru.nornetia.vk.scanner

/**
 * Русские тексты ошибок по стабильным кодам: общий словарь и отдельные
 * формулировки для Ординаторской.
 */
object Messages {

    /**
     * The shared dictionary sits under every lookup, so adding a key here changes the text for
     * both servers, except where ordTexts already overrides that key. The keys are the same
     * strings that arrive in the code field of ApiException and QrException, so renaming a key
     * without renaming the code that produces it sends that error to the generic fallback. has()
     * checks both maps, so a code that exists only in ordTexts counts as known. One example is
     * qr_expected_pair_ord. For Server.CLINIC, forCode still skips ordTexts and falls through to
     * the status-based fallback. With mapOf, a repeated key keeps its last value. For ORD, only
     * the keys actually present in ordTexts are overridden. For example, forCode("locked", server
     * = Server.ORD) finds no ORD entry and returns the shared text about waiting about half an
     * hour.
     */
    private val texts: Map<String, String> = mapOf(
        // Авторизация
        "pairing_code_invalid" to "Этот QR-код не подошёл. Покажите на ноутбуке новый.",
        "pairing_code_expired" to "QR-код привязки устарел (он действует 5 минут). Покажите на ноутбуке новый.",
        "pairing_code_used" to "Этот QR-код уже использован. Покажите на ноутбуке новый.",
        "device_limit" to "К ВК уже привязано три телефона. Отзовите ненужный на сайте («Мои устройства»).",
        "web_login_not_enabled" to "В открытом на компьютере ВК нажмите «Мои устройства» → «Разрешить вход по отпечатку» рядом с этим телефоном.",
        "public_key_invalid" to "Сервер не принял ключ этого телефона.",
        "device_unknown" to "Сервер не знает этот телефон. Привяжите его заново.",
        "device_revoked" to "Этот телефон отозван на сайте. Привяжите его заново.",
        "locked" to "Вход временно заблокирован после неудачных попыток. Подождите около получаса.",
        "challenge_expired" to "Задание для входа устарело. Повторите.",
        "signature_bad" to "Сервер не принял подпись телефона. Привяжите телефон заново.",
        "token_invalid" to "Пропуск входа не принят. Повторите вход.",
        // Карточка и карта документов
        "ticket_invalid" to "Этот QR-код карточки не подошёл. Покажите на ноутбуке новый.",
        "ticket_expired" to "QR-код карточки устарел (он действует 10 минут). Покажите на ноутбуке новый.",
        "ticket_used" to "Этот QR-код карточки уже использован. Покажите на ноутбуке новый.",
        "attach_closed" to "Сеанс прикрепления закрыт. Начните заново с QR-кода карточки.",
        "attach_not_found" to "Сервер не нашёл этот сеанс. Начните заново с QR-кода карточки.",
        "file_too_big" to "Файл слишком большой для отправки.",
        "file_type_unknown" to "Выберите JPEG, PNG или PDF.",
        "file_invalid" to "Файл повреждён или не читается. Выберите другой.",
        "version_conflict" to "Пометка изменилась на сервере. Откройте карточку заново и проверьте новую версию.",
        "file_not_jpeg" to "Сервер не принял снимок: это не JPEG.",
        "sha256_mismatch" to "Снимок повредился при отправке. Отправьте ещё раз.",
        "too_many_files" to "В одном сеансе уже 40 снимков — это предел. Завершите сеанс.",
        "doc_type_unknown" to "Сервер не знает такой вид документа.",
        // Общее
        "unavailable" to "Операция недоступна. Обновите план.",
        "forbidden_role" to "Прикреплять документы может только врач.",
        "bad_request" to "Сервер не понял запрос. Обновите приложение.",
        "body_too_big" to "Запрос слишком большой.",
        "length_required" to "Запрос отправлен неполно. Повторите.",
        "not_found" to "Сервер не нашёл нужный адрес. Проверьте, что приложение и сервер одной версии.",
        "network" to "Нет связи с сервером. Проверьте интернет (или Wi-Fi) и повторите.",
        "chief_only" to "Этот раздел доступен только владельцу приложения.",
        "server_error" to "Сервер ответил неожиданно. Повторите позже.",
        // Коды QR-кодов
        "qr_not_ours" to "Это QR-код не из ВК.",
        "qr_broken" to "QR-код ВК повреждён или неполный. Покажите на ноутбуке новый.",
        "qr_expected_pair" to "Нужен QR-код привязки телефона («Мои устройства» → «Добавить телефон»).",
        "qr_expected_attach" to "Нужен QR-код карточки («Прикрепить документы» в карточке пациентки).",
        "server_not_allowed" to "QR-код указывает на неизвестный сервер. Приложение туда не пойдёт.",
        "wrong_server" to "Этот QR-код выдан другим сервером, не тем, к которому привязан телефон.",
        // Ошибки ключа и отпечатка на телефоне
        "fingerprint_cancelled" to "Отпечаток не приложен — вход отменён.",
        "fingerprint_not_linked" to "Телефон не связал отпечаток с ключом. Привяжите телефон заново.",
        "key_reset" to "На телефоне изменили отпечатки, ключ входа сброшен. Привяжите телефон заново.",
        "key_missing" to "Ключ входа на телефоне не найден. Привяжите телефон заново.",
        "sign_failed" to "Телефон не смог подписать вход. Привяжите телефон заново.",
        "key_create_failed" to "Не удалось создать ключ. Проверьте, что на телефоне есть блокировка экрана и записан отпечаток.",
        "store_failed" to "Не удалось сохранить привязку на телефоне. Отзовите телефон на сайте и попробуйте снова.",
        // Ошибки съёмки на телефоне
        "camera_denied" to "Без доступа к камере не прочитать QR-код и не снять документ. Разрешите камеру в настройках приложения.",
        "doc_type_needed" to "Сначала выберите, какой это документ.",
        "photo_failed" to "Снимок не получился. Снимите ещё раз.",
        "page_bad_corners" to "Углы рамки стоят неправильно. Расставьте их по углам листа.",
        "jpeg_broken" to "Снимок повредился при обработке. Снимите ещё раз.",
        "jpeg_metadata" to "В снимке остались служебные данные, поэтому он не отправлен. Снимите ещё раз.",
        // Ординаторская и календарь
        "qr_is_ord" to "Это QR-код Ординаторской. Для неё на главном экране кнопка «Подключить Ординаторскую».",
        "qr_is_clinic" to "Это QR-код ВК, а не Ординаторской. Нужен QR со страницы «Мой календарь» → «Телефон» → «Подключить телефон».",
        "attach_not_in_ord" to "Прикреплять документы в Ординаторской нельзя — это QR-код не того сервера.",
        "calendar_unreadable" to "Ординаторская не смогла прочитать календарь. Повторите позже.",
        "storage_error" to "Сервер не смог прочитать список телефонов. Повторите позже.",
        "calendar_offline_empty" to "Нет связи с ВК, а сохранённого плана операций на телефоне нет. Проверьте интернет и повторите.",
        "calendar_needs_finger" to "Без отпечатка календарь не открывается.",
        "ops_copy_expired" to "Копия плана операций устарела и стёрта — обновите при связи.",
    )

    // Формулировки для Ординаторской; кодов, которых здесь нет, берутся из общего словаря.
    private val ordTexts: Map<String, String> = mapOf(
        "pairing_code_invalid" to "Этот QR-код не подошёл. Покажите новый: «Мой календарь» → «Телефон» → «Подключить телефон».",
        "pairing_code_expired" to "QR-код устарел (он действует 5 минут). Покажите новый: «Мой календарь» → «Телефон» → «Подключить телефон».",
        "pairing_code_used" to "Этот QR-код уже использован. Покажите новый: «Мой календарь» → «Телефон» → «Подключить телефон».",
        "device_limit" to "К Ординаторской уже подключено три телефона. Забудьте ненужный на странице «Мой календарь» → «Телефон».",
        "device_unknown" to "Ординаторская не знает этот телефон. Отвяжите его в разделе «Подключения» и подключите заново.",
        "device_revoked" to "Ординаторская отозвала доступ телефона. Отвяжите его в разделе «Подключения» и подключите заново.",
        "signature_bad" to "Ординаторская не приняла подпись телефона. Отвяжите его в разделе «Подключения» и подключите заново.",
        "qr_broken" to "QR-код повреждён или неполный. Покажите новый: «Мой календарь» → «Телефон» → «Подключить телефон».",
        "qr_expected_pair_ord" to "Нужен QR-код со страницы «Мой календарь» → «Телефон» → «Подключить телефон».",
        "not_found" to "Ординаторская не нашла нужный адрес. Проверьте, что приложение и сервер одной версии.",
        "fingerprint_not_linked" to "Телефон не связал отпечаток с ключом Ординаторской. Забудьте её и подключите заново.",
        "key_reset" to "На телефоне изменили отпечатки, ключ Ординаторской сброшен. Подключите её заново.",
        "key_missing" to "Ключ Ординаторской на телефоне не найден. Подключите её заново.",
        "sign_failed" to "Телефон не смог подписать вход в Ординаторскую. Подключите её заново.",
        "store_failed" to "Не удалось сохранить подключение на телефоне. Забудьте телефон на странице «Мой календарь» и попробуйте снова.",
        "calendar_offline_empty" to "Нет связи с Ординаторской, а сохранённого календаря на телефоне нет. Проверьте интернет и повторите.",
    )

    /** Есть ли текст для кода в одном из словарей. */
    fun has(code: String): Boolean = texts.containsKey(code) || ordTexts.containsKey(code)

    /** Текст по коду: для Ординаторской сначала её словарь, для неизвестного кода — по статусу. */
    fun forCode(code: String, status: Int = 0, server: Server = Server.CLINIC): String =
        (if (server == Server.ORD) ordTexts[code] else null) ?: texts[code] ?: when {
            // This branch runs only when neither map has the code. A positive status is put into
            // the text so the user can report it. For example, forCode("teapot", 503) returns the
            // message containing "(код 503)". A status of zero or below gives the plain retry
            // text. Zero is the default, and QrException always takes that path because
            // forException passes it no status, so an unknown QR code never shows a number. The
            // plain retry text is also exactly what forException returns for a Throwable that is
            // neither ApiException nor QrException. Because of that, the user cannot tell an
            // unknown status-less code from an unexpected exception. logLine still separates them:
            // it prints the code and status for the two known exception types, and the simple
            // class name for everything else.
            status > 0 -> "Сервер ответил неожиданно (код $status). Повторите позже."
            else -> "Что-то пошло не так. Повторите."
        }

    /** Текст для исключения с учётом сервера. */
    fun forException(e: Throwable, server: Server = Server.CLINIC): String = when (e) {
        is ApiException -> forCode(e.code, e.status, server)
        is QrException -> forCode(e.code, server = server)
        else -> "Что-то пошло не так. Повторите."
    }

    /** Строка для журнала: сервер и код ошибки. */
    fun logLine(e: Throwable, server: Server): String = when (e) {
        is ApiException -> "${server.name}: ${e.code} ${e.status}"
        is QrException -> "${server.name}: ${e.code}"
        else -> "${server.name}: ${e.javaClass.simpleName}"
    }
}
