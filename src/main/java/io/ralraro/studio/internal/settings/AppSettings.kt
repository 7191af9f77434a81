/*
 * Reads Studio settings on each access from a studio.-prefixed system property, falling back to
 * the matching environment variable, and applies defaults where they are given. Nothing is cached,
 * so values set at runtime are seen on the next read. Numbers that fail to parse become null or
 * the default, while an upload size without a KB or MB suffix throws.
 */
package io.ralraro.studio.internal.settings

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import java.util.Locale

object AppSettings {

    private const val defaultProductName = "studio"

    val baseUrl: String? get() {
        return readSetting("base.url")
    }

    val productName: String get() {
        return readSetting("product.name") ?: defaultProductName
    }

    val maxSessionAge: Long? get() {
        return readSetting("max.session.age")?.toLongOrNull()
    }

    val portRange: String? get() {
        return readSetting("port.range")
    }

    val templateDir: String? get() {
        return readSetting("template.dir")
    }

    val runningMode: CacheDirStrategy get() {
        val mode = readSettingOrDefault("running.mode", "local")
        // Any value other than exactly hosted, including a case variant such as Hosted, selects
        // local.
        if (mode == "hosted") return CacheDirStrategy.hosted
        return CacheDirStrategy.local
    }

    val maxTestCount: Int get() {
        // A non-numeric value such as abc also falls back to 100.
        return readSettingOrDefault("max.test.count", "100").toIntOrNull() ?: 100
    }

    val maxUploadSize: String? get() {
        val maxUploadSize = readSetting("max.upload.size") ?: return null

        // The suffix check ignores case, so 10kb and 10MB are returned unchanged; the numeric part
        // is not checked.
        if(maxUploadSize.uppercase(Locale.ROOT).endsWith("KB")) return maxUploadSize
        if(maxUploadSize.uppercase(Locale.ROOT).endsWith("MB")) return maxUploadSize

        throw Exception("Invalid max.upload.size format ($maxUploadSize). Use KB or MB suffix.")
    }

    val maxProcessIdleTime: Int? get() {
        return readSetting("max.process.idle.time")?.toIntOrNull()
    }

    val examplesServerBaseUrl: String get() {
        return readSettingOrDefault("examples.server.base.url", "http://localhost:9001")
    }

    val googleAuthClientId: String get() {
        // These read only environment variables, not system properties, and throw when the
        // variable is unset.
        return System.getenv("STUDIO_GOOGLE_AUTH_CLIENT_ID") ?: throw Exception("Authentication failed")
    }

    val googleAuthClientSecret: String get() {
        return System.getenv("STUDIO_GOOGLE_AUTH_CLIENT_SECRET") ?: throw Exception("Authentication failed")
    }

    val isArazzoEnabled: Boolean get() {
        // toBoolean is true only for true in any letter case, so any other value turns the flag
        // off.
        return readSettingOrDefault("arazzo", "true").toBoolean()
    }

    val isConfigEnabled: Boolean get() {
        return readSettingOrDefault("config", "true").toBoolean()
    }

    val isAlertAutoDismiss: Boolean get() {
        return readSettingOrDefault("alert.auto.dismiss", "true").toBoolean()
    }

    private fun readSetting(key: String): String? {
        // For key max.test.count this reads property studio.max.test.count, then variable
        // STUDIO_MAX_TEST_COUNT; the property wins when both are set.
        val envKey = "studio.$key".uppercase(Locale.ROOT).replace(".", "_")
        return System.getProperty("studio.$key") ?: System.getenv(envKey)
    }

    private fun readSettingOrDefault(key: String, defaultValue: String): String {
        return readSetting(key) ?: defaultValue
    }

    fun logSystemProperties() {
        logger.boundary()
        val propWithPrefix = System.getProperties().entries.filter { it.key.toString().startsWith("studio.") }
        if(propWithPrefix.isNotEmpty()){
            logger.log("System Properties received by Ralraro Studio:")
            propWithPrefix.forEach {
                logger.log("${it.key}=${it.value}")
            }
        }
        logger.boundary()
    }
}
