/*
 * Creates a note when no prior note exists and otherwise updates that prior note.
 */
package ru.nornetia.vk.scanner

internal class SaveNoteRequest(
  private val prior: WorkspaceNote?,
  private val api: ApiClient,
  private val token: String,
  private val card: PatientCard,
  private val label: String,
  private val text: String,
  private val mutation: String,
) {
  operator fun invoke(): Any =
    if (prior == null) {
      api.createNote(token, card.id, label, text, mutation)
    } else {
      // An update sends the prior note's id and version, and ignores the label, which only a
      // create uses.
      api.updateNote(token, card.id, prior.id, prior.version, text, mutation)
      // The update branch always yields Unit, while the create branch returns whatever createNote
      // returns.
      Unit
    }
}
