/*
 * Wraps a server's REST API for a device client: pairing, challenge sign-in, attach sessions with
 * JPEG uploads, calendar feeds, a patient directory, patient cards, notes, documents and an inbox.
 * Most public methods build a JSON or multipart body and send it through call, which turns
 * transport failures and non-2xx statuses into ApiException slugs. They then pull required fields
 * with need. Binary downloads skip call and go through patientContent, which accepts only a
 * nonempty 200 within a size limit. The class keeps no session state, so callers pass tokens,
 * tickets and ids each time; pair yields the device id, and challenge must come before token or
 * webSession.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID

/**
 * Drives the API paths against whatever [Transport] it's handed. The
 * transport does the HTTP work; this class owns the JSON contract and
 * base64 encoding.
 *
 * Replies are always parsed best-effort: a 2xx with an empty body (as
 * /close and /forget return) yields `json == null` rather than throwing.
 */
internal class ApiClient(private val baseUrl: String, private val transport: Transport) {
    /**
     * Standard base64 is used for keys, challenges and signatures. The decoder throws
     * IllegalArgumentException on malformed input, which challenge turns into server_error.
     */
    private val base64Encoder = Base64.getEncoder()
    private val base64Decoder = Base64.getDecoder()

    /**
     * status is kept so upload results can tell exactly 200 from other 2xx codes, and so errors
     * can carry it; json is null only for an empty 2xx body.
     */
    private class Reply(val status: Int, val json: JSONObject?)

    /** Sends one request. 2xx → a parsed (possibly null) reply; anything
     *  else → an [ApiException] carrying the server's error slug. */
    private fun call(
        path: String,
        body: ByteArray?,
        contentType: String = "application/json",
        accessToken: String? = null,
        method: String = "POST",
    ): Reply {
        // The bearer header is added only when a token is given, so pair, challenge, webSession
        // and token go out unauthenticated.
        val headers = if (accessToken != null) mapOf("Authorization" to "Bearer $accessToken") else emptyMap()
        val response = try {
            // A null body always means GET, whatever method says. A non-null body is sent as PUT
            // only when method is "PUT", otherwise POST. That is why close and forget pass an
            // empty array instead of null.
            if (body == null) transport.get("$baseUrl$path", headers)
            else if (method == "PUT") transport.put("$baseUrl$path", headers, contentType, body)
            else transport.post("$baseUrl$path", headers, contentType, body)
        } catch (_: IOException) {
            // Only IOException is mapped, to "network" with no status; other exceptions from the
            // transport propagate unchanged.
            throw ApiException("network")
        }

        // Any 2xx counts as success, so 201 or 204 reach the parsing branch too.
        if (response.status in 200..299) {
            if (response.body.isEmpty()) return Reply(response.status, null)
            val json = try {
                // A nonempty 2xx body that is not a JSON object, such as an array or HTML, becomes
                // server_error carrying the real status.
                JSONObject(response.body.toString(Charsets.UTF_8))
            } catch (_: Exception) {
                throw ApiException("server_error", response.status)
            }
            return Reply(response.status, json)
        }
        // For a 404 with {"error":"not_found"} this yields ApiException("not_found", 404). A 502
        // with an HTML body, or JSON lacking "error", falls back to ("server_error", 502).
        val slug = try {
            JSONObject(response.body.toString(Charsets.UTF_8)).optString("error")
        } catch (_: Exception) {
            ""
        }.ifEmpty { "server_error" }
        throw ApiException(slug, response.status)
    }

    /**
     * With no pairs, as in chiefTicket, the body is the empty object "{}".
     */
    private fun json(vararg pairs: Pair<String, Any>): ByteArray =
        JSONObject(mapOf(*pairs)).toString().toByteArray(Charsets.UTF_8)

    /**
     * A null reply body, a missing key or an empty string all raise server_error with the reply's
     * status, so callers never see a blank required field.
     */
    private fun need(r: Reply, field: String): String =
        (r.json?.optString(field)?.takeIf { it.isNotEmpty() })
            ?: throw ApiException("server_error", r.status)

    /**
     * Exchanges an access token for a device ticket through an empty-object POST.
     */
    fun chiefTicket(accessToken: String): String =
        need(call("/api/v1/chief-session", json(), accessToken = accessToken),
            "device_ticket")

    /**
     * The public key goes out as base64 of its SPKI bytes, and the server-assigned device_id is
     * returned.
     */
    fun pair(pairingCode: String, publicKeySpki: ByteArray, deviceLabel: String): String =
        need(
            call(
                "/api/v1/devices/pair",
                json(
                    "pairing_code" to pairingCode,
                    "public_key" to base64Encoder.encodeToString(publicKeySpki),
                    "device_label" to deviceLabel,
                ),
            ),
            "device_id",
        )

    /**
     * webLogin only switches the endpoint. Bad base64 or any length other than 32 bytes is
     * reported as server_error with status 200, whatever 2xx code actually arrived.
     */
    fun challenge(deviceId: String, webLogin: Boolean = false): ByteArray {
        val r = call(if (webLogin) "/api/v1/web/challenge" else "/api/v1/auth/challenge",
            json("device_id" to deviceId))
        val challenge = try {
            base64Decoder.decode(need(r, "challenge"))
        } catch (_: IllegalArgumentException) {
            throw ApiException("server_error", 200)
        }
        if (challenge.size != 32) throw ApiException("server_error", 200)  // challenges are exactly 32 B
        return challenge
    }

    /**
     * Sends the same device, challenge and signature triple as token, but returns a device_ticket.
     */
    fun webSession(deviceId: String, challenge: ByteArray, signature: ByteArray): String =
        need(
            call(
                "/api/v1/web/session",
                json("device_id" to deviceId, "challenge" to base64Encoder.encodeToString(challenge),
                    "signature" to base64Encoder.encodeToString(signature)),
            ),
            "device_ticket",
        )

    fun token(deviceId: String, challenge: ByteArray, signature: ByteArray): TokenResponse {
        val r = call(
            "/api/v1/auth/token",
            json(
                "device_id" to deviceId,
                "challenge" to base64Encoder.encodeToString(challenge),
                "signature" to base64Encoder.encodeToString(signature),
            ),
        )
        // A missing, zero or negative expires_in becomes 300; for example
        // {"access_token":"t","expires_in":0} yields TokenResponse("t", 300).
        val expires = r.json?.optInt("expires_in", 0) ?: 0
        return TokenResponse(need(r, "access_token"), expires.takeIf { it > 0 } ?: 300)
    }

    /**
     * attach_id and check_code are required. expires_in defaults to 1800 only when absent, so an
     * explicit 0 is kept as 0, unlike in token.
     */
    fun attachOpen(accessToken: String, ticket: String): AttachInfo {
        val r = call("/api/v1/attach/open", json("ticket" to ticket), accessToken = accessToken)
        return AttachInfo(need(r, "attach_id"), need(r, "check_code"),
            r.json?.optInt("expires_in", 1800) ?: 1800)
    }

    fun upload(
        accessToken: String,
        attachId: String,
        jpeg: ByteArray,
        docType: DocType,
        page: Int,
        clientFileId: String = UUID.randomUUID().toString(),
    ): UploadResult {
        // 8 MiB is 8,388,608 bytes; a larger image throws file_too_big before any hashing or
        // network call.
        if (jpeg.size > Limits.MAX_FILE_BYTES) throw ApiException("file_too_big")
        // Lowercase hex SHA-256 of the exact bytes, 64 characters, sent as a form field alongside
        // the file.
        val sha = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        // The boundary is "----vk" plus the 32 hex digits of a fresh random UUID, and the same
        // string must appear in the content type below.
        val boundary = "----vk${UUID.randomUUID().toString().replace("-", "")}"
        // The default clientFileId draws a new UUID on every call, so two calls share an id only
        // when the caller passes it explicitly.
        val body = Multipart.build(
            boundary,
            listOf(
                "sha256" to sha,
                "client_file_id" to clientFileId,
                "doc_type" to docType.wire,
                "page" to page.toString(),
            ),
            "file", "page.jpg", "image/jpeg", jpeg,
        )
        val r = call(
            "/api/v1/attach/$attachId/files",
            body,
            contentType = "multipart/form-data; boundary=$boundary",
            accessToken = accessToken,
        )
        // The flag is true only for status exactly 200; a 201 reply gives false.
        return UploadResult(need(r, "file_id"), r.status == 200)
    }

    /**
     * POSTs an empty body and ignores the reply; an empty 2xx is accepted, and any other status
     * throws.
     */
    fun close(accessToken: String, attachId: String) {
        call("/api/v1/attach/$attachId/close", ByteArray(0), accessToken = accessToken)
    }

    /**
     * Same shape as close: empty POST, reply discarded, failures surface only as ApiException.
     */
    fun forget(accessToken: String) {
        call("/api/v1/devices/self/forget", ByteArray(0), accessToken = accessToken)
    }

    fun calendarCount(accessToken: String, days: Int = 31): CalendarCheck {
        // days outside 1..92 throws IllegalArgumentException before any request.
        require(days in 1..92)
        val reply = call(
            "/api/v1/calendar/my?days=$days", null, accessToken = accessToken)
        val json = reply.json ?: throw ApiException("server_error", reply.status)
        val events = json.optJSONArray("events") ?: throw ApiException("server_error", reply.status)
        // Every element of events must be an object, or the whole reply is rejected; a valid
        // three-event reply yields a count of 3 with the server's from and to strings.
        for (index in 0 until events.length())
            if (events.optJSONObject(index) == null)
                throw ApiException("server_error", reply.status)
        return CalendarCheck(need(reply, "from"), need(reply, "to"), events.length())
    }

    fun calendarRaw(
        accessToken: String,
        from: LocalDate,
        days: Int,
        feed: Feed = Feed.MY,
    ): String {
        require(days in 1..92)
        // Only the OPS feed asks for the schedule, and from is written in ISO form by
        // LocalDate.toString.
        val schedule = if (feed == Feed.OPS) "&schedule=1" else ""
        val reply = call(
            "${feed.path}?from=$from&days=$days$schedule",
            null,
            accessToken = accessToken,
        )
        // The returned string is the re-serialized object, not the original bytes, so key order
        // and spacing may differ from the wire.
        val raw = reply.json?.toString() ?: throw ApiException("server_error", reply.status)
        feed.parse(raw)  // Never expose a reply the feed parser rejects.
        return raw
    }

    /**
     * Always requests a single day of the ops feed with schedule and today flags. It returns the
     * parsed window together with the JSON it came from; a missing body throws server_error
     * without a status.
     */
    internal fun daySnapshot(token: String, day: LocalDate): Pair<CalWindow, JSONObject> {
        val reply = call(
            "/api/v1/calendar/ops?from=$day&days=1&schedule=1&today=1",
            null,
            accessToken = token,
        )
        val body = reply.json ?: throw ApiException("server_error")
        return OpsLogic.parse(body.toString()) to body
    }

    /**
     * Posts the query and offset. Missing patients, name or more fields raise org.json's
     * JSONException rather than ApiException.
     */
    internal fun directory(token: String, query: String, offset: Int): DirectoryPage {
        val body = json("query" to query, "offset" to offset)
        val response = call("/api/v1/directory", body, accessToken = token).json
            ?: throw ApiException("server_error")
        val array = response.getJSONArray("patients")
        val people = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // patient_id must parse as a UUID, or IllegalArgumentException is thrown, and it is
            // stored in UUID.toString's lowercase form; a missing birth becomes "".
            PersonRow(
                UUID.fromString(item.getString("patient_id")).toString(),
                item.getString("name"), item.optString("birth"),
            )
        }
        return DirectoryPage(people, response.getBoolean("more"))
    }

    fun recentVisits(accessToken: String, offset: Int = 0): VisitPage {
        // Offsets outside 0..10000 throw IllegalArgumentException before the request.
        require(offset in 0..10000)
        val reply = call(
            "/api/v1/visits?offset=$offset",
            null,
            accessToken = accessToken,
        )
        return WorkspaceParser.visits(reply.json ?: throw ApiException("server_error", reply.status))
    }

    fun patientCard(accessToken: String, patientId: String): PatientCard {
        // Parsing the id as a UUID rejects malformed input before any network call, and only the
        // canonical form reaches the path. The same pattern guards every id-taking method below.
        val id = UUID.fromString(patientId)
        val reply = call("/api/v1/patients/$id", null, accessToken = accessToken)
        return WorkspaceParser.card(reply.json ?: throw ApiException("server_error"))
    }

    fun operationPatient(accessToken: String, operationId: String): PatientCard {
        val id = UUID.fromString(operationId)
        val reply = call("/api/v1/operations/$id/patient", null, accessToken = accessToken)
        return WorkspaceParser.card(reply.json ?: throw ApiException("server_error"))
    }

    /**
     * The offset is placed in the query string as given, without range checking.
     */
    internal fun inbox(token: String, offset: Int): InboxPage =
        InboxPage.parse(inboxJson(token, "/api/v1/inbox?offset=$offset"))

    internal fun inboxDocument(
        token: String,
        key: InboxKey,
    ): InboxDocument = InboxDocument(inboxJson(token, key.path))

    /**
     * Same path as inboxDocument but with a body, so inboxJson POSTs instead of GETs.
     */
    internal fun inboxChange(
        token: String,
        key: InboxKey,
        body: JSONObject,
    ): InboxDocument = InboxDocument(
        inboxJson(token, key.path, body.toString().toByteArray(Charsets.UTF_8)),
    )

    /**
     * Downloads the inbox item's file under the same 15 MiB limit as patient documents.
     */
    internal fun inboxFile(token: String, key: InboxKey): ByteArray =
        patientContent(token, "${key.path}/file", 15 * 1024 * 1024)

    /**
     * A null payload means GET, otherwise POST; an empty 2xx body throws server_error with the
     * status.
     */
    private fun inboxJson(token: String, path: String, payload: ByteArray? = null): JSONObject {
        val reply = call(path, payload, accessToken = token)
        return reply.json ?: throw ApiException("server_error", reply.status)
    }

    /**
     * download adds ?download=1 to the path; the limit is 15 MiB, or 15,728,640 bytes.
     */
    fun patientDocument(
        accessToken: String, patientId: String, fileId: String, download: Boolean = false,
    ): ByteArray {
        val patient = UUID.fromString(patientId)
        val file = UUID.fromString(fileId)
        val mode = if (download) "?download=1" else ""
        return patientContent(
            accessToken,
            "/api/v1/patients/$patient/files/$file$mode",
            15 * 1024 * 1024,
        )
    }

    /**
     * Deletion is a POST carrying {"confirm":"yes"}; the reply is ignored unless it is an error.
     */
    fun deletePatientDocument(accessToken: String, patientId: String, fileId: String) {
        val patient = UUID.fromString(patientId)
        val file = UUID.fromString(fileId)
        call(
            "/api/v1/patients/$patient/files/$file",
            JSONObject().put("confirm", "yes").toString().toByteArray(Charsets.UTF_8),
            accessToken = accessToken,
        )
    }

    /**
     * record adds ?view=record, and sheets are capped at 1 MiB, or 1,048,576 bytes.
     */
    fun patientConsultSheet(
        accessToken: String, patientId: String, visitId: String, record: Boolean = false,
    ): ByteArray {
        val patient = UUID.fromString(patientId)
        val visit = UUID.fromString(visitId)
        val view = if (record) "?view=record" else ""
        return patientContent(
            accessToken,
            "/api/v1/patients/$patient/visits/$visit/sheet$view",
            1024 * 1024,
        )
    }

    /** Raw GET of binary content; a 200 must be nonempty and at most [limit] bytes. */
    private fun patientContent(
        accessToken: String, path: String, limit: Int,
    ): ByteArray {
        val response = try {
            // The bearer header is always sent here, since every caller has a token.
            transport.get("$baseUrl$path", mapOf("Authorization" to "Bearer $accessToken"))
        } catch (_: IOException) {
            throw ApiException("network")
        }
        // Only exactly 200 is accepted, so 204 or 206 fall through to the error path. A 200 that
        // is empty or over the limit, such as 16 MiB against 15 MiB, is server_error with status
        // 200.
        if (response.status == 200 && response.body.isNotEmpty() &&
            response.body.size <= limit) return response.body
        if (response.status == 200) throw ApiException("server_error", response.status)
        val slug = try {
            JSONObject(response.body.toString(Charsets.UTF_8)).optString("error")
        } catch (_: Exception) {
            ""
        }.ifEmpty { "server_error" }
        throw ApiException(slug, response.status)
    }

    /**
     * Fetches the notes with a GET and hands the reply to WorkspaceParser.notes.
     */
    fun patientNotes(accessToken: String, patientId: String): List<WorkspaceNote> {
        val id = UUID.fromString(patientId)
        val reply = call("/api/v1/patients/$id/notes", null, accessToken = accessToken)
        return WorkspaceParser.notes(reply.json ?: throw ApiException("server_error", reply.status))
    }

    /**
     * A fresh mutation_id is drawn per call unless given, and the new note's "id" is returned.
     */
    fun createNote(
        accessToken: String,
        patientId: String,
        label: String,
        text: String,
        mutationId: String = UUID.randomUUID().toString(),
    ): String {
        val id = UUID.fromString(patientId)
        return need(
            call(
                "/api/v1/patients/$id/notes",
                json("label" to label, "text" to text, "mutation_id" to mutationId),
                accessToken = accessToken,
            ),
            "id",
        )
    }

    /**
     * Sent as PUT with the caller's expected_version; the reply body is discarded.
     */
    fun updateNote(
        accessToken: String,
        patientId: String,
        noteId: String,
        version: Int,
        text: String,
        mutationId: String = UUID.randomUUID().toString(),
    ) {
        val patient = UUID.fromString(patientId)
        val note = UUID.fromString(noteId)
        call(
            "/api/v1/patients/$patient/notes/$note",
            json(
                "expected_version" to version,
                "text" to text,
                "mutation_id" to mutationId,
            ),
            accessToken = accessToken,
            method = "PUT",
        )
    }

    /**
     * Deletion goes through a POST to a /delete path carrying only expected_version, with no
     * mutation id.
     */
    fun deleteNote(
        accessToken: String,
        patientId: String,
        noteId: String,
        version: Int,
    ) {
        val patient = UUID.fromString(patientId)
        val note = UUID.fromString(noteId)
        call(
            "/api/v1/patients/$patient/notes/$note/delete",
            json("expected_version" to version),
            accessToken = accessToken,
        )
    }

    fun uploadPatientDocument(
        accessToken: String,
        patientId: String,
        data: ByteArray,
        fileName: String,
        mime: String,
        docType: DocType,
        page: Int,
        clientFileId: String,
    ): UploadResult {
        // Rejects both empty data and anything over 15 MiB with file_too_big before hashing.
        // Unlike upload, clientFileId has no default here.
        if (data.isEmpty() || data.size > 15 * 1024 * 1024) throw ApiException("file_too_big")
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }
        val boundary = "----vk${UUID.randomUUID().toString().replace("-", "")}"
        // fileName and mime go into the file part exactly as given; the fields match those of
        // upload.
        val body = Multipart.build(
            boundary, listOf(
                "sha256" to sha,
                "client_file_id" to clientFileId,
                "doc_type" to docType.wire,
                "page" to page.toString(),
            ), "file", fileName, mime, data,
        )
        val patient = UUID.fromString(patientId)
        val reply = call(
            "/api/v1/patients/$patient/files",
            body,
            contentType = "multipart/form-data; boundary=$boundary",
            accessToken = accessToken,
        )
        // As in upload, the flag is true only for status exactly 200.
        return UploadResult(need(reply, "file_id"), reply.status == 200)
    }
}
