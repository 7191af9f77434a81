// Stands in for the maker's AsyncAPI library: the broker protocols its mocks and tests speak.
package io.ralraro.async.constants

enum class AsyncProtocol(val value: String) { KAFKA_PROTOCOL("kafka"), JMS_PROTOCOL("jms") }
