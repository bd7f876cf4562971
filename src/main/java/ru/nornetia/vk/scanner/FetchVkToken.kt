/*
 * Asks the activity for a token for the paired connection, passing false.
 */
package ru.nornetia.vk.scanner

class FetchVkToken(private val activity: MainActivity, private val paired: Paired) {
  suspend operator fun invoke(): String = activity.vkToken(paired, false)
}
