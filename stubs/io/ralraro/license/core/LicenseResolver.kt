// Stands in for the maker's licence library: it only counts usage (one per test) against the
// MAX_TEST_COUNT system property, when set, and tells its listeners after each use. It makes no key
// and unlocks nothing.
package io.ralraro.license.core

import io.ralraro.license.core.model.License
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

fun interface LicenseUtilizationListener {
    fun onAfterUtilize(license: License)
}

enum class RalraroProtocol { HTTP, SOAP, KAFKA, JMS }

object LicenseResolver {
    private val listeners = CopyOnWriteArrayList<LicenseUtilizationListener>()
    private val used = AtomicLong()

    fun registerUtilizationListener(listener: LicenseUtilizationListener) { listeners.add(listener) }
    fun deregisterUtilizationListener(listener: LicenseUtilizationListener) { listeners.remove(listener) }

    fun utilize(protocol: RalraroProtocol = RalraroProtocol.HTTP) {
        val license = License(System.getProperty("MAX_TEST_COUNT")?.toLongOrNull(), used.incrementAndGet())
        listeners.forEach { it.onAfterUtilize(license) }
    }
}
