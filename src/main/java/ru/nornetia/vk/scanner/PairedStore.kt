/*
 * Contract to load, save and clear the one stored Paired.
 */
package ru.nornetia.vk.scanner

interface PairedStore {
    fun load(): Paired?
    fun save(paired: Paired)
    fun clear()
}
