/*
 * Parses one page of inbox JSON into documents, plus the offset for the next page, which is null
 * when the server sends none.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

data class InboxPage(
    val items: List<InboxDocument>,
    val nextOffset: Int?,
) {
    companion object {
        fun parse(json: JSONObject): InboxPage {
            val raw = json.getJSONArray("items")
            val items = List(raw.length()) { index ->
                InboxDocument(raw.getJSONObject(index))
            }
            // isNull is true both for a missing key and for JSON null, so either one means there
            // is no next page.
            val next =
                if (json.isNull("next_offset")) null
                else json.getInt("next_offset")
            return InboxPage(items, next)
        }
    }
}
