/*
 * Holds the bind address that mock servers use to listen on every network interface.
 */
package io.ralraro.studio.internal.core.studio.mock

const val ANY_HOST = "0.0.0.0"
