package ru.nornetia.vk.scanner

/**
 * The app's screens, modelled as one sealed hierarchy so navigation is a single
 * `var screen by mutableStateOf(...)` and renders as a `when`.
 */
sealed class Screen {
    /** First launch: nothing to scan yet. */
    object Home : Screen()
    /** A QR scan in progress. */
    class Scanning(
        val kind: ScanKind,
    ) : Screen()
    /** Not paired. */
    object Unpaired : Screen()
    /**
     * Holding an attach session. [patientId]/[patientName]/[patientBirth] are set only
     * once a patient is picked and confirmed.
     */
    class InSession(
        val attachId: String,
        val checkCode: String,
        val patientId: String? = null,
        val patientName: String = "",
        val patientBirth: String = "",
    ) : Screen()
    /** An open camera for one page. */
    class Shooting(val session: InSession) : Screen()
    /** Review of a picked file. */
    class PickedReview(val session: InSession) : Screen()
    /** The clinic's document list for the current patient. */
    object Document : Screen()
    /** The patient's visit timeline. */
    object VisitList : Screen()
    /** The combined chart of one patient. */
    object PatientCard : Screen()
    /** A visit note, created or edited. */
    object NoteEditor : Screen()
    /** The local schedule and its reschedule writer. */
    object Calendar : Screen()
    /** Manual redaction of a page. */
    class Redacting(val session: InSession) : Screen()
    /** Crop and deskew review of a page. */
    class Cropping(
        val session: InSession,
    ) : Screen()
}
