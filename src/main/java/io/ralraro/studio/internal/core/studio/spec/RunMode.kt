/*
 * Five constant values with no data or behavior of their own.
 */
package io.ralraro.studio.internal.core.studio.spec

enum class RunMode {
    PROXY,
    TEST,
    MOCK,
    REPLAY,
    SUITE,
}
