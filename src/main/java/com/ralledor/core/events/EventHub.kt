/*
 * Keeps handlers for one event type and runs them in the order they were added whenever notify is
 * called.
 */
package com.ralledor.core.events

import com.ralledor.core.Event
import com.ralledor.core.logging.mwarning

class EventHub<EventType : Event> {

    private val handlers = ArrayList<(EventType) -> Unit>()

    fun notify(event: EventType) {
        handlers.forEach {
            try {
                it(event)
            } catch (e: Throwable) {
                mwarning("Event handler of [${event.name}] throws error: $e")
            }
        }
    }

    fun then(run: (EventType) -> Unit) {
        this.handlers.add(run)
    }
}
