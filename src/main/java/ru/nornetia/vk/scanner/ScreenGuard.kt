/*
 * Decides for each screen whether the shell must set FLAG_SECURE. secureNow ORs the user's setting
 * with alwaysSecure. closeOnHide lists the screens the shell shuts when protection hides them,
 * which are the always-secure ones except InSession.
 */
package ru.nornetia.vk.scanner

/**
 * FLAG_SECURE policy as a pure decision; the shell applies it.
 *
 * `true` means the screenshot, the recents thumbnail and the screen recording
 * come out as black. `false` is reachable only when the setting is off AND the
 * screen is not one that is always protected.
 */
object ScreenGuard {
    /** A screen that is secure whatever the setting says. */
    fun alwaysSecure(s: Screen): Boolean = when (s) {
        is Screen.Calendar -> true
        is Screen.VisitList -> true
        is Screen.PatientCard -> true
        is Screen.Document -> true
        is Screen.NoteEditor -> true
        // A patient is confirmed only inside this session.
        is Screen.InSession -> s.patientId != null
        is Screen.PickedReview -> true
        is Screen.Shooting -> false
        is Screen.Redacting -> false
        is Screen.Cropping -> false
        // The when has no else branch, so adding a Screen subtype stops compilation until that
        // subtype is classified here.
        Screen.Home -> false
        is Screen.Scanning -> false
        Screen.Unpaired -> false
    }

    /**
     * For example, with the setting off, Shooting gives false, while an InSession with a confirmed
     * patientId gives true.
     */
    fun secureNow(setting: Boolean, s: Screen): Boolean =
        setting || alwaysSecure(s)

    /** Whether the shell closes this screen when protection forces it hidden. */
    fun closeOnHide(s: Screen): Boolean = when (s) {
        is Screen.Calendar, is Screen.VisitList, is Screen.PatientCard,
        is Screen.Document, is Screen.NoteEditor, is Screen.PickedReview -> true
        else -> false
    }
}
