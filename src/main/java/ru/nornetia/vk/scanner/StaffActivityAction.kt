/*
 * Runs a staff action and turns any failure into a message for the user, clearing local state that
 * the failure makes stale. Both StaffFailure and ApiException codes pick a message and may first
 * call forgetLocalPhone, clearSession or clearWorkspace. Any other Exception gets one generic
 * message.
 */
package ru.nornetia.vk.scanner

import java.util.concurrent.CancellationException
import ru.nornetia.vk.scanner.StaffActivity.StaffFailure

// Свод ошибок сервера в понятные сообщения для сотрудников.
internal suspend fun StaffActivity.action(block: suspend () -> Unit) {
    try {
        block()
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being shown as an
        // error.
        throw cause
    } catch (failure: StaffFailure) {
        // Cleanup runs before the message is chosen. For example, "device_revoked" calls
        // forgetLocalPhone and then selects the phone-no-longer-connected text.
        if (failure.code == "device_unknown" || failure.code == "device_revoked") forgetLocalPhone()
        if (failure.code == "login_denied" || failure.code == "token_invalid") clearSession()
        if (failure.code == "forbidden_role" || failure.code == "not_found") clearWorkspace()
        // "login_denied" clears the session but has no branch here, so it falls through to the
        // password-and-approval text.
        message = when (failure.code) {
            "token_invalid" -> "Сеанс завершён. Войдите снова."
            "device_unknown", "device_revoked" -> "Телефон больше не подключён. Войдите по паролю."
            "forbidden_role" -> "Действие недоступно по вашим правам."
            "locked", "limited" -> "Слишком много попыток. Попробуйте позже."
            "version_conflict" -> "Данные уже изменились. Откройте раздел ещё раз."
            "not_found" -> "Запись недоступна."
            "bad_request" -> "Проверьте введённые данные."
            else -> "Вход недоступен. Проверьте пароль и одобрение заявки."
        }
    } catch (failure: ApiException) {
        if (failure.code == "token_invalid") clearSession()
        if (failure.code == "forbidden_role" || failure.code == "not_found") clearWorkspace()
        message = when (failure.code) {
            "token_invalid" -> "Сеанс завершён. Войдите снова."
            "file_too_big", "file_type_unknown", "file_invalid" ->
                "Выберите PDF, PNG или JPEG размером до 15 МБ."
            "network" -> "Нет подтверждения от ВК. Проверьте связь и повторите действие."
            "server_error" -> "Нет подтверждения от ВК. Проверьте связь и повторите действие."
            else -> "Запись недоступна или права изменились."
        }
    } catch (_: Exception) {
        message = "Врачебный контур недоступен или запрос не выполнен."
    } finally {
        // Inside finally, so busy is cleared after success, after every handled failure and after
        // cancellation.
        busy = false
    }
}
