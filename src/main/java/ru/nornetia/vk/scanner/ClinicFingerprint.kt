/*
 * Asks for a fingerprint for the clinic server and returns askFingerprint's Boolean result.
 */
package ru.nornetia.vk.scanner

suspend fun MainActivity.clinicFingerprint(): Boolean = askFingerprint(Server.CLINIC)
