// Stands in for the maker's AsyncAPI library: a test result under its readable name.
package io.ralraro.async.core.testing.result

typealias TestResult2 = io.ralraro.async.a.h.b.c
