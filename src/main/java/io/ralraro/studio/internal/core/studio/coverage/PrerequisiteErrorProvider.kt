/*
 * Lets a caller ask for the current prerequisite error event, where null means there is none.
 */
package io.ralraro.studio.internal.core.studio.coverage

import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent

interface PrerequisiteErrorProvider {
    fun getErrorIfAny(): PrerequisiteErrorEvent?
}
