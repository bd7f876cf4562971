package ru.nornetia.vk.scanner

// Действия главного экрана, собранные в один объект.
class HomeActions(
        val openCalendar: () -> Unit,
        val openOps: () -> Unit,
        val openVisits: () -> Unit,
        val attach: () -> Unit,
        val pairVk: () -> Unit,
        val forgetVk: () -> Unit,
        val forgetVkLocal: () -> Unit,
        val pairOrd: () -> Unit,
        val checkOrd: () -> Unit,
        val forgetOrd: () -> Unit,
        val manualQr: (String, ScanKind) -> Unit,
        val setSecure: (Boolean) -> Unit,
        val checkVk: () -> Unit = {},
)
