/*
 * Declares the two startup steps the command calls, contract preloading and server start.
 */
package io.ralraro.studio.application

import java.io.File

interface BootStudio {
    fun preloadContracts(specDir: File)
    fun startStudio(specDir: File, host: String, port: Int)
}
