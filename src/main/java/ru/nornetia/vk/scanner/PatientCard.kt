package ru.nornetia.vk.scanner

/** Карта пациента. */
data class PatientCard(
    val id: String,
    val name: String,
    val birth: String,
    val visitCount: Int,
    val visits: List<PatientVisit>,
    val documents: List<PatientDocument>,
    val operations: List<PatientOperation>,
    val selectedOperation: SelectedOperation? = null,
    val safeNoteRetry: Boolean = false,
    val phone: String = ""
)
