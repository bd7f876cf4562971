/*
 * Connection check outcomes: reachable, no response, or the check itself failed.
 */
package ru.nornetia.vk.scanner

enum class ConnectionResult { REACHABLE, NO_RESPONSE, CHECK_FAILED }
