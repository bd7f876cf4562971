package ru.nornetia.vk.scanner

// A QR code that can't be used here; code is a Messages key.
class QrException(val code: String) : Exception(code)
