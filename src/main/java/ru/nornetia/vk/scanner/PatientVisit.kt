package ru.nornetia.vk.scanner

// A visit and an operation on a patient's card, as WorkspaceParser reads them.
data class PatientVisit(val id: String, val consultDate: String, val savedAt: String)

data class PatientOperation(val date: String, val operation: String, val status: String)
