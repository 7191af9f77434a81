package io.ralraro.studio.internal.core.studio.errors

// Raised when the user stops a running Studio test for the given event.
class StudioStopOutOfMemoryError(val eventName: String) :
    OutOfMemoryError("Studio test stopped by user for event $eventName")
