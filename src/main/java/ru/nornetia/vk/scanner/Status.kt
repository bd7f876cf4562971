/*
 * Holds a message text and whether it reports an error.
 */
package ru.nornetia.vk.scanner

class Status(val text: String, val error: Boolean)
