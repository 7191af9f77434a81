// Stands in for the maker's AsyncAPI library: what a spec is read for (examples only, contract tests, mocks).
package io.ralraro.async

enum class ExecutionMode { NONE, TEST, MOCK }
