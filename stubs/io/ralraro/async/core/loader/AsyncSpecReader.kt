// Stands in for the maker's AsyncAPI library: the spec reader under its readable name (the obfuscated reader).
package io.ralraro.async.core.loader

import io.ralraro.async.a.j.b
import io.ralraro.async.internal.AsyncSpecModel

typealias AsyncSpecReader = b

fun b.Source.loadSpec(): b.RawSpec = b.RawSpec(AsyncSpecModel.load(file))
