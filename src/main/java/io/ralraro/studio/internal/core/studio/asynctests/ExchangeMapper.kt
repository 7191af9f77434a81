/*
 * Turns fixture records into labelled request/response pairs and merges them around a test's own
 * request and response lists. buildExchange maps one FixtureRecord to a FixtureDrillDownData whose
 * labels come from the record's phase, optional index and type. toTestData then appends the before
 * pairs, the base pairs and the after pairs in that order through appendPadded. This keeps both
 * lists the same length, so a request and its response share a position. The object holds no state
 * between calls.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.core.Result
import io.ralraro.enterprise.fixtures.recording.FixturePhase
import io.ralraro.enterprise.fixtures.recording.FixtureRecord
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData

internal object ExchangeMapper {
    /**
     * With 2 before exchanges, 1 base pair and 1 after exchange, both returned lists hold 4
     * entries, and the base pair sits at index 2.
     */
    fun toTestData(base: TestData, beforeData: List<FixtureDrillDownData>, afterData: List<FixtureDrillDownData>): TestData {
        val requestList: MutableList<IOData?> = mutableListOf()
        val responseList: MutableList<IOData?> = mutableListOf()

        appendPadded(requestList, responseList, beforeData.map { it.request }, beforeData.map { it.response })
        appendPadded(requestList, responseList, base.request, base.response)
        appendPadded(requestList, responseList, afterData.map { it.request }, afterData.map { it.response })

        return base.copy(
            request = requestList,
            response = responseList,
        )
    }

    // Appends both lists up to the longer one's size, padding the shorter with nulls
    private fun appendPadded(
        request: MutableList<IOData?>,
        response: MutableList<IOData?>,
        newRequests: List<IOData?>,
        newResponses: List<IOData?>,
    ) {
        // With 3 requests and 1 response, size is 3, and the response slots at index 1 and 2 are
        // filled with null so each request stays paired by position.
        val size = maxOf(newRequests.size, newResponses.size)

        repeat(size) { index ->
            request.add(newRequests.getOrNull(index))
            response.add(newResponses.getOrNull(index))
        }
    }

    private fun buildExchange(record: FixtureRecord): FixtureDrillDownData {
        val phaseDescription = when (record.phase()) {
            FixturePhase.BEFORE -> {
                "Before Fixture"
            }
            FixturePhase.AFTER -> {
                "After Fixture"
            }
            FixturePhase.STANDALONE -> {
                "Fixture"
            }
        }

        val indexLabel = record.index()?.let { " #$it" } ?: ""
        val typeLabel = record.type().name.lowercase()
        // For example, phase AFTER, index 2 and a type whose name lowercases to foo give "After
        // Fixture #2 (foo)"; a null index drops the " #2" part.
        val fixtureInfo = "$phaseDescription$indexLabel ($typeLabel)"

        val requestRecord = record.request()
        val responseRecord = record.response()

        val request = requestRecord?.let {
            IOData(
                serializedValue = it.json(),
                rawValue = it.schema(),
                label = "$fixtureInfo Request",
            )
        }

        // Without a response record, a successful result leaves the slot null, while a failed
        // result puts its report text in the response slot.
        val response = when {
            responseRecord != null -> IOData(
                serializedValue = responseRecord.json(),
                rawValue = responseRecord.schema(),
                label = "$fixtureInfo Response",
            )

            record.result().isSuccess() -> null
            else -> IOData(
                serializedValue = record.result().reportString(),
                label = "$fixtureInfo Response",
            )
        }

        return FixtureDrillDownData(
            phase = record.phase(),
            request = request,
            response = response
        )
    }

    /**
     * Called once per drained record by RecordCollector.partitionExchanges.
     */
    fun toExchange(record: FixtureRecord): FixtureDrillDownData {
        return buildExchange(record)
    }
}
