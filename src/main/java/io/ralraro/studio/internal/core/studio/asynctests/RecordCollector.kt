/*
 * Gathers the fixture records produced during a test by registering its own FixtureRecorder and
 * queueing every record its listener receives. Construction clears the queue and registers the
 * recorder. partitionExchanges drains the queue into before and after exchange lists, and close
 * unregisters and clears. The concurrent queue lets records arrive from other threads while it is
 * being drained.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.enterprise.fixtures.recording.FixturePhase
import io.ralraro.enterprise.fixtures.recording.FixtureRecord
import io.ralraro.enterprise.fixtures.recording.FixtureRecordListener
import io.ralraro.enterprise.fixtures.recording.FixtureRecorder
import io.ralraro.enterprise.fixtures.recording.FixtureRecorderRegistry
import java.util.concurrent.ConcurrentLinkedQueue

class RecordCollector : AutoCloseable {
    private val recorder = FixtureRecorder()
    private val listener = RecordListener()
    private val records = ConcurrentLinkedQueue<FixtureRecord>()

    init {
        clearRecords()
        register()
    }

    fun partitionExchanges(): Pair<List<FixtureDrillDownData>, List<FixtureDrillDownData>> {
        // Polls until the queue is empty, so a record is returned by only one call; records that
        // arrive later wait for the next call.
        val allExchanges = generateSequence { pollRecord() }.toList().map(ExchangeMapper::toExchange)
        // Standalone fixtures are grouped with the before fixtures
        val beforeExchanges = allExchanges.filter { it.phase == FixturePhase.BEFORE || it.phase == FixturePhase.STANDALONE }
        val afterExchanges = allExchanges.filter { it.phase == FixturePhase.AFTER }
        return beforeExchanges to afterExchanges
    }

    private fun register() {
        FixtureRecorderRegistry.register(recorder)
        recorder.addListener(listener)
    }

    /**
     * The listener is removed before the registry is cleared, and close clears the queue only
     * after that.
     */
    private fun unregister() {
        recorder.removeListener(listener)
        FixtureRecorderRegistry.clear()
    }

    private fun clearRecords() {
        records.clear()
    }

    override fun close() {
        unregister()
        clearRecords()
    }

    private fun pollRecord(): FixtureRecord? = records.poll()

    inner class RecordListener : FixtureRecordListener {
        // May run on the recorder's thread; adding to the concurrent queue needs no extra locking.
        override fun onRecord(record: FixtureRecord) {
            records.add(record)
        }
    }
}
