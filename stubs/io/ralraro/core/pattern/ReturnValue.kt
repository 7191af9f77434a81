// Stands in for the maker's core library: a value-or-failure holder (HasValue, HasFailure,
// HasException) and the readers of JSON/YAML files and JSON text into core Values.
package io.ralraro.core.pattern

import io.ralraro.core.Result
import io.ralraro.core.utilities.jsonNodeToValue
import io.ralraro.core.utilities.toValue
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import kotlinx.serialization.json.Json
import java.io.File

sealed class ReturnValue<out T> {
    /** The held value; a failure throws ContractException with its report. */
    abstract val value: T
}

interface ReturnFailure<out T> {
    fun toFailure(): Result.Failure
}

data class HasValue<out T>(override val value: T) : ReturnValue<T>()

class HasFailure(val failure: Result.Failure, val message: String = failure.reportString()) : ReturnValue<Nothing>(), ReturnFailure<Nothing> {
    constructor(message: String) : this(Result.Failure(message), message)
    override val value: Nothing get() = throw ContractException(failure.reportString())
    override fun toFailure(): Result.Failure = failure
}

class HasException(val t: Throwable, val message: String = "") : ReturnValue<Nothing>(), ReturnFailure<Nothing> {
    override val value: Nothing get() = throw ContractException(toFailure().reportString(), t)
    override fun toFailure(): Result.Failure =
        Result.Failure(listOf(message, exceptionCauseMessage(t)).filter { it.isNotBlank() }.joinToString(": "))
}

fun <T> ReturnValue<T>.unwrapOrContractException(): T = value

/** Reads a JSON or YAML file (YAML is a superset of JSON) into a Value. */
fun File.readValue(): Value = readValue(this)

@JvmName("readValueOf")
fun readValue(file: File): Value = try {
    jsonNodeToValue(yamlMapper.readTree(file))
} catch (e: Exception) {
    throw ContractException("Could not parse ${file.path}: ${exceptionCauseMessage(e)}", e)
}

/** Parses JSON object text. */
fun parsedJSONObject(content: String): JSONObjectValue {
    val value = try { toValue(Json.parseToJsonElement(content)) } catch (e: Exception) {
        throw ContractException("Could not parse JSON: ${exceptionCauseMessage(e)}", e)
    }
    return value as? JSONObjectValue ?: throw ContractException("Expected a JSON object")
}
