// Stands in for the maker's Arazzo library: the Jackson mix-in its serializers put on every model
// object, so that unknown and internal properties (such as swagger's exampleSetFlag) are left out.
package io.ralraro.arazzo.internal.serialization.mixins

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true, value = ["exampleSetFlag"])
abstract class ArazzoObjectMixin
