/*
 * Immutable snapshot of two pairings, their connection checks and mode flags; the last four
 * parameters have defaults, so callers may omit them.
 */
package ru.nornetia.vk.scanner

class HomeState(
    val vk: Paired?,
    val ord: Paired?,
    val ordConnection: ConnectionCheck?,
    val busy: Boolean,
    val debug: Boolean,
    val secureOn: Boolean,
    val demo: Boolean = false,
    val checkingOrd: Boolean = false,
    val vkConnection: ConnectionCheck? = null,
    val checkingVk: Boolean = false,
)
