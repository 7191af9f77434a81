// Stands in for the maker's reporter library: the outcome of one contract test or mock exchange.
package io.ralraro.reporter.model

enum class TestResult { Success, Failed, MissingInSpec }
