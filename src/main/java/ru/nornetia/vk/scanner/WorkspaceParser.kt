/*
 * Turns server JSON into visit pages, patient cards and note lists, checking the data along the
 * way. Missing arrays, arrays over their size caps, non-object elements, missing strings and
 * malformed UUIDs all become ApiException("server_error"), so callers handle one failure type. The
 * methods hold no state and are independent of each other.
 */
package ru.nornetia.vk.scanner

import java.util.UUID

import org.json.JSONObject

object WorkspaceParser {
    /**
     * The UUID is parsed and printed again, so the id always comes back in the canonical lowercase
     * UUID form.
     */
    private fun id(json: JSONObject, key: String): String =
        try { UUID.fromString(json.getString(key)).toString() } catch (e: Exception) { throw ApiException("server_error") }
    private fun string(json: JSONObject, key: String): String =
        try { json.getString(key) } catch (e: Exception) { throw ApiException("server_error") }

    fun visits(json: JSONObject): VisitPage {
        val array = json.optJSONArray("visits") ?: throw ApiException("server_error")
        // A page may hold at most 40 visits.
        if (array.length() > 40) throw ApiException("server_error")
        val visits = (0 until array.length()).map { index ->
            val item = array.optJSONObject(index) ?: throw ApiException("server_error")
            VisitSummary(
                id(item, "visit_id"), id(item, "patient_id"), string(item, "name"), string(item, "birth"),
                string(item, "consult_date"), string(item, "saved_at"), item.optBoolean("has_documents", false),
            )
        }
        // The -1 default means an absent next_offset fails the non-negative check, and has_more
        // must also be present.
        val next = json.optInt("next_offset", -1)
        if (next < 0 || !json.has("has_more")) throw ApiException("server_error")
        return VisitPage(
            visits,
            json.getBoolean("has_more"),
            next,
        )
    }

    fun card(json: JSONObject): PatientCard {
        val documents = json.optJSONArray("documents") ?: throw ApiException("server_error")
        val operations = json.optJSONArray("operations") ?: throw ApiException("server_error")
        val visits = json.optJSONArray("visits") ?: throw ApiException("server_error")
        // Caps are 1000 documents, 1000 operations and 50 visits.
        if (documents.length() > 1_000 || operations.length() > 1_000 || visits.length() > 50) {
            throw ApiException("server_error")
        }
        val patientId = id(json, "patient_id")
        val name = string(json, "name")
        val birth = string(json, "birth")
        // An absent count gives 0, and it is not checked against the visits list.
        val visitCount = json.optInt("visit_count", 0)
        val mappedVisits = (0 until visits.length()).map { index ->
            val item = visits.optJSONObject(index) ?: throw ApiException("server_error")
            PatientVisit(id(item, "id"), string(item, "consult_date"), string(item, "saved_at"))
        }
        val mappedDocuments = (0 until documents.length()).map { index ->
            val item = documents.optJSONObject(index) ?: throw ApiException("server_error")
            PatientDocument(
                id(item, "id"), string(item, "name"), string(item, "kind"),
                string(item, "size"), string(item, "uploaded"), string(item, "source"),
            )
        }
        val mappedOperations = (0 until operations.length()).map { index ->
            val item = operations.optJSONObject(index) ?: throw ApiException("server_error")
            PatientOperation(string(item, "date"), string(item, "operation"), string(item, "status"))
        }
        // selected_operation is optional; when absent, selected is null.
        val selected = json.optJSONObject("selected_operation")?.let { item ->
            SelectedOperation(
                id(item, "id"), string(item, "date"), string(item, "clinic"), string(item, "status"),
                string(item, "operation"), item.takeIf { !it.isNull("visit_id") }?.let { id(it, "visit_id") },
                string(item, "sheet_warning"),
            )
        }
        return PatientCard(
            patientId,
            name,
            birth,
            visitCount,
            mappedVisits,
            mappedDocuments,
            mappedOperations,
            selected,
            json.optBoolean("safe_note_retry", false),
            json.optString("phone"),
        )
    }

    fun notes(json: JSONObject): List<WorkspaceNote> {
        val array = json.optJSONArray("notes") ?: throw ApiException("server_error")
        if (array.length() > 100) throw ApiException("server_error")
        return (0 until array.length()).map { index ->
            val item = array.optJSONObject(index) ?: throw ApiException("server_error")
            // An absent version defaults to 0, so it fails the version < 1 check.
            val version = item.optInt("version", 0)
            val label = string(item, "label")
            // Only these three labels are accepted.
            if (version < 1 || label !in setOf("organization", "reminder", "other")) {
                throw ApiException("server_error")
            }
            WorkspaceNote(id(item, "id"), label, version, string(item, "text"), string(item, "saved_at"))
        }
    }
}
