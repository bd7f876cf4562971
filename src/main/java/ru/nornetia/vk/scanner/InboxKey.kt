/*
 * Identifies an inbox item by batch and part, and builds its API path from them.
 */
package ru.nornetia.vk.scanner

import java.util.UUID

data class InboxKey(val batch: UUID, val part: Int) {
    val path get() = "/api/v1/inbox/$batch/$part"
}
