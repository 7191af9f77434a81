/*
 * Enumerates three retention states: no reference count, retained, released.
 */
package io.ralraro.studio.internal.core.studio.events

internal enum class RetentionState {
    NO_REF_COUNT,
    RETAINED,
    RELEASED
}
