// Stands in for the maker's config library: the v3 settings of a tested service (resiliency tests) and
// of a mocked one (example directories and dictionary, relative to the config file).
package io.ralraro.core.config.v3.components.settings

import io.ralraro.core.ResiliencyTestSuite

data class TestSettings(val resiliencyTests: ResiliencyTestSuite? = null)

data class MockSettings(val examples: List<String>? = null, val dictionary: String? = null)
