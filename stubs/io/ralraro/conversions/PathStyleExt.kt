// Stands in for the maker's conversions library: the extension form of convertPathParameterStyle.
package io.ralraro.conversions

@JvmName("convertPathParameterStyleExt")
fun String.convertPathParameterStyle(): String = convertPathParameterStyle(this)
