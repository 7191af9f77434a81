// Stands in for the maker's reporter library: marker of an operation that coverage is counted for.
package io.ralraro.reporter.internal.dto.operation

interface APIOperation
