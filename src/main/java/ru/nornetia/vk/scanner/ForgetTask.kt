/*
 * Unpairs the phone: it fetches a token unless forgetting locally, runs ForgetWork on the IO
 * dispatcher, then clears the activity's pairing state and shows the unpaired screen.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ForgetTask(
    private val localOnly: Boolean,
    private val activity: MainActivity,
    private val paired: Paired,
) {
    suspend operator fun invoke() {
        // A local-only forget makes no server call, so no token is requested and null is passed
        // on.
        val token = if (localOnly) null else activity.accessToken(paired)
        withContext(Dispatchers.IO) { ForgetWork(paired, token, localOnly, activity).invoke() }
        // This state is cleared only after ForgetWork returns; if that call throws, the pairing
        // and screen are left as they were.
        activity.board.clear()
        activity.resumeFile = null
        activity.sheetId = null
        ChiefWebActivity.forgetSession(paired.baseUrl, Server.CLINIC)
        activity.pass.clear()
        activity.clearClinicalDrafts()
        activity.opsView.value = null
        activity.paired.value = null
        activity.vkConnection.value = null
        activity.opsFilter.value = OpsFilter()
        activity.screen.value = Screen.Unpaired
        activity.ok(
            if (localOnly) "Телефон забыт здесь. Отзовите его ещё и на сайте («Мои устройства»)."
            else "Телефон отвязан от ВК.",
        )
    }
}
