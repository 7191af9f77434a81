// Stands in for the maker's examples server: which example to fix, and the operation, status and
// content types it should conform to.
package io.ralraro.openapi.example.server.request

import java.io.File

data class FixExampleRequest(
    val exampleFile: File,
    val path: String,
    val method: String,
    val responseStatusCode: Int,
    val reqContentType: String? = null,
    val resContentType: String? = null,
)
