// Stands in for the maker's examples workbench: the partial form of a full example (the same request
// and response, to be checked only on the keys they give).
package io.ralraro.openapi.a.d.a.a

import io.ralraro.mock.ScenarioStub

object n {
    fun a(stub: ScenarioStub): ScenarioStub = stub.copy(name = null, filePath = null)
}
