/*
 * Collects screen and flag pairs, ignoring their values and calling refreshSecure on each
 * emission.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.flow.FlowCollector

private class MainActivityOnCreateCollector(private val activity: MainActivity): FlowCollector<Pair<Screen, Boolean>> {
    override suspend fun emit(value: Pair<Screen, Boolean>) {
        activity.refreshSecure()
    }
}
