/*
 * Declares an empty class with no members or behavior.
 */
package io.ralraro.studio.internal.core.studio.compatibility

class EmptyCompatibilityHolder
