/*
 * Classifies traffic by asking each rule in turn. The first non-null answer wins, and OTHER is the
 * default.
 */
package io.ralraro.studio.internal.core.studio.spec

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.studio.internal.core.studio.dto.TrafficKind

object TrafficClassifier {
    /**
     * The order is the priority: response content type outranks request content type, then method,
     * then path.
     */
    private val rules = listOf(
        TrafficRule.ResponseContentTypeRule,
        TrafficRule.RequestContentTypeRule,
        TrafficRule.MutatingRequestRule,
        TrafficRule.AssetPathRule,
    )

    fun classify(request: HttpRequest, response: HttpResponse): TrafficKind {
        return rules.firstNotNullOfOrNull { it.classify(request, response) } ?: TrafficKind.OTHER
    }
}
