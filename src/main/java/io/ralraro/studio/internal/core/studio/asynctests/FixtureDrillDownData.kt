/*
 * Pairs a fixture phase with its request and response data, either of which may be absent.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.enterprise.fixtures.recording.FixturePhase
import io.ralraro.studio.internal.core.studio.dto.mock.IOData

data class FixtureDrillDownData(val phase: FixturePhase, val request: IOData?, val response: IOData?)
