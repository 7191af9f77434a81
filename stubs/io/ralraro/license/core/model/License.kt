// Stands in for the maker's licence model: a usage count against an optional limit. It holds no key and unlocks nothing.
package io.ralraro.license.core.model

data class License(val rateLimit: Long?, val used: Long) {
    val isUnlimitedLicense: Boolean get() = rateLimit == null
    val remainingLimitValue: Long get() = (rateLimit ?: Long.MAX_VALUE) - used
}
