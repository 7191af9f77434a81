// Stands in for the maker's AsyncAPI library (obfuscated name kept): the spec reader — loads the AsyncAPI
// document, resolves it into a model and lists its operation groups. Also reached as AsyncSpecReader.
package io.ralraro.async.a.j

import io.ralraro.async.ExecutionMode
import io.ralraro.async.a.i.a.d
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.AsyncSpecModel
import java.io.File

class b private constructor(private val info: SpecExecutionInfo, val mode: ExecutionMode) {
    /** The loaded document. */
    class RawSpec(val model: AsyncSpecModel) { fun c(): RawSpec = this }
    class Source(val file: File)
    class DocumentLoader(private val file: File) { fun load() = RawSpec(AsyncSpecModel.load(file)) }

    companion object a {
        fun a(info: SpecExecutionInfo, mode: ExecutionMode) = b(info, mode)
        fun create(info: SpecExecutionInfo, mode: ExecutionMode) = b(info, mode)
    }

    fun source() = Source(info.file)
    fun documentLoader() = DocumentLoader(info.file)
    fun hp(): RawSpec = documentLoader().load()
    fun resolve(raw: RawSpec): AsyncSpecModel = raw.model
    fun f(raw: RawSpec): AsyncSpecModel = raw.model
    fun toModel(model: AsyncSpecModel): List<d> = d.of(model)
    fun exchanges(model: AsyncSpecModel): List<d> = d.of(model)
    fun c(model: AsyncSpecModel): List<d> = d.of(model)
    fun specification(): AsyncSpecModel = AsyncSpecModel.load(info.file)
    fun ad(): AsyncSpecModel = specification()
}
