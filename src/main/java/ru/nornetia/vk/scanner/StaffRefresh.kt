/*
 * Reports a staff change when either revision number or the set of allowed entries differs between
 * profiles.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

/** Решает, изменились ли права сотрудника между двумя профилями. */
object StaffRefresh {
    private fun allowed(profile: JSONObject): Set<String> {
        // A missing array counts as empty; the set ignores order and duplicates.
        val array = profile.optJSONArray("allowed") ?: return emptySet()
        return List(array.length()) { array.getString(it) }.toSet()
    }

    fun changed(before: JSONObject, after: JSONObject): Boolean =
        before.optLong("permissions_revision") != after.optLong("permissions_revision") ||
            before.optLong("scope_revision") != after.optLong("scope_revision") ||
            allowed(before) != allowed(after)
}
