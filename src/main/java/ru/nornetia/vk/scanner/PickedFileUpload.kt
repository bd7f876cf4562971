/*
 * Sends a picked file for the given pid through an API client built fresh from the paired base URL
 * and activity transport.
 */
package ru.nornetia.vk.scanner

class PickedFileUpload(
  private val picked: WorkspacePickedFile,
  private val paired: Paired,
  private val activity: MainActivity,
  private val token: String,
  private val pid: String,
) {
  suspend operator fun invoke(): UploadResult =
    picked.send(ApiClient(paired.baseUrl, activity.transport), token, pid)
}
