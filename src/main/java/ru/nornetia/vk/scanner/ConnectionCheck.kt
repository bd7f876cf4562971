/*
 * Records a connection check's result and time, plus an optional last-success time.
 */
package ru.nornetia.vk.scanner

data class ConnectionCheck(
    val result: ConnectionResult,
    val checkedAt: Long,
    val lastSuccessAt: Long?,
)
