// Stands in for the maker's core error type: a contract or user-input failure (Studio answers it with 400).
package io.ralraro.core.pattern

open class ContractException(message: String, cause: Throwable? = null, val breadCrumb: String = "") : Exception(message, cause) {
    constructor(message: String, breadCrumb: String) : this(message, null, breadCrumb)

    /** The message, under its breadcrumb when there is one. */
    fun report(): String = listOfNotNull(breadCrumb.ifBlank { null }?.let { ">> $it" }, message).joinToString("\n\n")
}
