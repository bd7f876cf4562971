package ru.nornetia.vk.scanner

// A patient in a list: id, name and birth date as the server sends them.
data class PersonRow(val id: String, val name: String, val birth: String)
