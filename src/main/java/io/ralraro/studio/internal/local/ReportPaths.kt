/*
 * Holds the report directory path, relative to the working directory, as a file-private constant.
 */
package io.ralraro.studio.internal.local

private const val reportDir = "build/reports/ralraro"
