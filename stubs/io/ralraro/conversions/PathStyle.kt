// Stands in for the maker's conversions library: turns the internal path-parameter notation
// "/pets/(id:number)" into OpenAPI style "/pets/{id}" (idempotent on OpenAPI paths).
package io.ralraro.conversions

private val internalParam = Regex("\\(([^:()/]+):[^()/]*\\)")

fun convertPathParameterStyle(path: String): String = path.replace(internalParam) { "{${it.groupValues[1]}}" }
