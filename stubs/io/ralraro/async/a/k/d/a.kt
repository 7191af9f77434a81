// Stands in for the maker's AsyncAPI library (obfuscated name kept): the static settings of the next async
// test run — listeners, working directory, specs and operation filters — read by the JUnit class a.a.j.
package io.ralraro.async.a.k.d

import io.ralraro.async.api.AsyncTestFilters
import io.ralraro.async.api.AsyncTestListener
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object a {
    val listeners = CopyOnWriteArrayList<AsyncTestListener>()
    @Volatile var workDir: String? = null
    @Volatile var specs: List<File>? = null
    @Volatile var filters: AsyncTestFilters? = null

    fun iL() { listeners.clear(); workDir = null; specs = null; filters = null }
    fun c(listener: AsyncTestListener) { listeners.add(listener) }
    fun d(listener: AsyncTestListener) { listeners.remove(listener) }
    fun Y(dir: String) { workDir = dir }
    fun C(files: List<File>?) { specs = files }
    fun b(f: AsyncTestFilters?) { filters = f }
}
