/*
 * Passes the mutation's key and data to ApiClient.inboxChange for the given authenticated value
 * and returns its document unchanged.
 */
package ru.nornetia.vk.scanner

/**
 * Sends [mutation] to the server on behalf of [authenticated] and returns the document the
 * server answers with.
 */
internal fun savedInboxChange(
    api: ApiClient,
    authenticated: String,
    mutation: InboxMutation,
): InboxDocument {
    return api.inboxChange(authenticated, mutation.key, mutation.data)
}
