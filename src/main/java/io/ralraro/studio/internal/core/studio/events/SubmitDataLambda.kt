/*
 * Holds a runner and a data-collection key so that a later string value can be emitted as a DATA
 * event on the runner's session.
 */
package io.ralraro.studio.internal.core.studio.events

internal class SubmitDataLambda(
    private val runner: SpecRunner,
    private val dataCollectionKey: String,
) {
    suspend fun submit(value: String) {
        runner.studioSupport.eventPublisher.emit(
            runner.sessionKey,
            event = StudioEvent(id = dataCollectionKey, event = EventType.DATA, data = value),
        )
    }
}
