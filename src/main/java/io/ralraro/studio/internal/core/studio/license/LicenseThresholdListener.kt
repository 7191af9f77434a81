/*
 * Broadcasts one usage-limit alert to all Studio sessions when a metered license is used up. After
 * each use, an exhausted license that is not unlimited sends the alert only if the shared flag was
 * clear. Any call with budget left, or with an unlimited license, clears the flag, so a later
 * exhaustion alerts again. The broadcast runs in a coroutine on the Default dispatcher so the
 * caller is not blocked, and failures are only logged.
 */
package io.ralraro.studio.internal.core.studio.license

import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseUtilizationListener
import io.ralraro.license.core.model.License
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.dto.Error
import io.ralraro.studio.internal.core.studio.session.SessionRegistry

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class LicenseThresholdListener : LicenseUtilizationListener {
    private val scope = CoroutineScope(Dispatchers.Default)

    override fun onAfterUtilize(license: License) {
        if (license.remainingLimitValue <= 0 && !license.isUnlimitedLicense) {
            // compareAndSet lets only one concurrent caller win: with remainingLimitValue 0 on
            // three calls, one alert is sent.
            if (limitAlertSent.compareAndSet(false, true)) {
                @Suppress("TooGenericExceptionCaught")
                scope.launch {
                    try {
                        val alertMessage = "Your license usage limit of ${license.rateLimit} invocations has been reached. Upgrade or renew your license to continue using Studio."
                        val event = StudioEvent(
                            id = "LICENSE_THRESHOLD_ALERT",
                            event = EventType.DATA,
                            data = Json.encodeToString(Error(message = alertMessage))
                        )
                        SessionRegistry.broadcast(event)
                    } catch (error: Throwable) {
                        logger.log(error, "Failed to publish license-limit alert")
                    }
                }
            }
            // Skips the reset, so the flag stays set while the license stays exhausted.
            return
        }
        limitAlertSent.set(false)
    }

    companion object {
        /**
         * Held in the companion, so every listener instance shares one flag.
         */
        private val limitAlertSent = AtomicBoolean(false)
    }
}
