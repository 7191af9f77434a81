/*
 * Tracks which scenarios have been hit for each grouping key and reports per-group and overall
 * coverage percentages as data events for one session. The constructor runs reload, which takes a
 * snapshot of the scenarios from getScenarios, groups them and clears the covered keys. recordHit
 * marks a hit as covered only when a scenario in its group serializes to the same key, then
 * computes the percentages and hands them to publishCoverage. Emission runs in coroutines launched
 * on an IO scope, so events may arrive after recordHit has returned.
 */
package io.ralraro.studio.internal.core.studio.mock.listener

import io.ralraro.studio.internal.core.studio.dto.CoverageEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageHitEvent
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

data class ApiCoverageListener(
    private val eventId: String,
    private val sseService: EventPublisher,
    private val sessionId: String,
    private val getScenarios: () -> List<DataRepresentation>,
) {
    /**
     * Launched coroutines are not awaited, so events from separate hits have no fixed order
     * between them.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { encodeDefaults = true }

    @Volatile
    private var scenariosByGroup: Map<String, List<DataRepresentation>> = emptyMap()

    @Volatile
    private var scenarios: List<DataRepresentation> = emptyList()

    @Volatile
    private var totalScenarioCount: Int = 0

    /**
     * Replaced by a new map on each reload; the volatile field makes the new reference visible to
     * other threads.
     */
    @Volatile
    private var coveredKeysByGroup = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        reload()
    }

    /**
     * Order matters: the groups are built from the new scenarios, and the total equals the summed
     * group sizes.
     */
    fun reload() {
        scenarios = getScenarios()
        scenariosByGroup = scenarios.groupBy { it.mainGroupingKey }
        totalScenarioCount = scenariosByGroup.values.sumOf { it.size }
        coveredKeysByGroup = ConcurrentHashMap()
    }

    fun findScenario(predicate: (DataRepresentation) -> Boolean): DataRepresentation? {
        return scenarios.firstOrNull(predicate)
    }

    fun recordHit(dataRepresentation: DataRepresentation): Int {
        val groupKey = dataRepresentation.mainGroupingKey
        val scenariosInGroup = scenariosByGroup[groupKey].orEmpty()
        // A hit whose group has no scenarios returns 0 and publishes no event.
        if (scenariosInGroup.isEmpty()) return 0

        // The group key is ignored by createKeySet, so each group gets its own new concurrent set.
        val coveredKeys = coveredKeysByGroup.computeIfAbsent(groupKey, ::createKeySet)

        val totalScenariosInGroup = scenariosInGroup.size
        // The set ignores duplicate keys, so hitting the same scenario again adds nothing and the
        // percentage stays the same; a request that no scenario of the group answered adds nothing.
        val key = dataRepresentation.serializeToKey()
        if (scenariosInGroup.any { it.serializeToKey() == key }) coveredKeys.add(key)

        // Integer conversion truncates the result. For example, 2 covered of 3 gives 66.66, which
        // becomes 66, and 3 of 4 gives 75.
        val groupCoveragePercentage = ((coveredKeys.size.toDouble() / totalScenariosInGroup) * 100).toInt()
        publishCoverage(dataRepresentation, groupCoveragePercentage)

        return groupCoveragePercentage
    }

    private fun publishCoverage(dataRepresentation: DataRepresentation, groupCoveragePercentage: Int) {
        // Overall coverage across all groups
        val totalCoveredCount = coveredKeysByGroup.values.sumOf { it.size }
        // Counts covered keys across all groups against all scenarios. For example, 5 covered of
        // 12 gives 41.
        val totalCoveragePercentage = if (totalScenarioCount > 0) {
            ((totalCoveredCount.toDouble() / totalScenarioCount) * 100).toInt()
        } else {
            0
        }

        // Both percentages are computed before the launch, so the events carry values from the
        // time of the call. Within this coroutine the group event is emitted before the overall
        // one.
        scope.launch {
            val hitEvent = CoverageHitEvent(
                group = dataRepresentation.mainGroupingKey,
                coverage = groupCoveragePercentage
            )
            sseService.emit(sessionId, StudioEvent(eventId, EventType.DATA, json.encodeToString(CoverageHitEvent.serializer(), hitEvent)))

            val coverageEvent = CoverageEvent(coverage = totalCoveragePercentage)
            sseService.emit(sessionId, StudioEvent(eventId, EventType.DATA, json.encodeToString(CoverageEvent.serializer(), coverageEvent)))
        }
    }

    private fun createKeySet(@Suppress("UNUSED_PARAMETER") key: String) = ConcurrentHashMap.newKeySet<String>()
}

private val DataRepresentation.mainGroupingKey get() = getMainGroupingKey()
