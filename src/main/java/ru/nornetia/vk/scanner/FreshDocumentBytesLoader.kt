/*
 * Downloads a patient document's bytes, building an API client and getting a fresh token from the
 * activity before each request.
 */
package ru.nornetia.vk.scanner

class FreshDocumentBytesLoader(
  private val paired: Paired,
  private val activity: MainActivity,
  private val card: PatientCard,
  private val doc: PatientDocument,
) {
  suspend operator fun invoke(): ByteArray {
    val api = ApiClient(paired.baseUrl, activity.transport)
    val tok = activity.vkToken(paired, false)
    return api.patientDocument(tok, card.id, doc.id)
  }
}
