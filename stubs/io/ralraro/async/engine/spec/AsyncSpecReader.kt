// Stands in for the maker's AsyncAPI library: the spec reader as the examples engine names it.
package io.ralraro.async.engine.spec

typealias AsyncSpecReader = io.ralraro.async.a.j.b
