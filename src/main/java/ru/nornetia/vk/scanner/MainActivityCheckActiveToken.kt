/*
 * Returns the active token, or throws ApiException "token_invalid" when the flag is set.
 */
package ru.nornetia.vk.scanner

// Rejects an invalidated token, otherwise hands back the active one
fun checkActiveToken(tokenInvalid: Boolean, active: String): String {
    if (tokenInvalid) throw ApiException("token_invalid")
    return active
}
