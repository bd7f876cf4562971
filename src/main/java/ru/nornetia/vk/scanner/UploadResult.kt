/*
 * Holds the file id an upload returned and whether it was a duplicate.
 */
package ru.nornetia.vk.scanner

class UploadResult(val fileId: String, val duplicate: Boolean)
