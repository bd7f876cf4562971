/*
 * Uploads the generated test JPEG for one page number to the session's attach id, typed OTHER, via
 * a fresh client.
 */
package ru.nornetia.vk.scanner

class TestPageUpload(
  private val paired: Paired,
  private val activity: MainActivity,
  private val token: String,
  private val session: Screen.InSession,
  private val page: Int,
) {
  suspend operator fun invoke(): UploadResult =
    ApiClient(paired.baseUrl, activity.transport)
      .upload(token, session.attachId, TestPage.jpeg(page), DocType.OTHER, page)
}
