/*
 * Screen panes; ordinals follow this declared order, starting with TODAY.
 */
package ru.nornetia.vk.scanner

enum class Pane { TODAY, MORE, ACCESS, DIRECTORY, CHANGES, FILES, DIAG, INBOX }
