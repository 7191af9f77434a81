/*
 * Lists the supported spec kinds. Each kind's string serves as its file extension and as the
 * top-level key sought during detection, and each kind maps to a protocol and a tree node type.
 * detect recognises wsdl files by extension alone. It parses files with OpenAPI-family extensions
 * and checks their top-level keys. Missing files, directories, other extensions and unparsable
 * content give null.
 */
package io.ralraro.studio.internal.core.studio.spec

import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import java.io.File

enum class SpecType(val value: String) {
    OPENAPI("openapi"),
    ASYNC_API("asyncapi"),
    ARAZZO("arazzo"),
    SOAP("wsdl");

    override fun toString(): String = value

    fun fileExtension(): String = value

    fun toProtocol(): RalraroProtocol = when(this) {
        OPENAPI, ASYNC_API, ARAZZO -> RalraroProtocol.HTTP
        SOAP -> RalraroProtocol.SOAP
    }

    fun toTreeNodeType(): TreeNodeType = when(this) {
        OPENAPI -> TreeNodeType.File(TreeNodeType.FileType.OPENAPI)
        ASYNC_API -> TreeNodeType.File(TreeNodeType.FileType.ASYNC_API)
        ARAZZO -> TreeNodeType.File(TreeNodeType.FileType.ARAZZO)
        SOAP -> TreeNodeType.File(TreeNodeType.FileType.SOAP)
    }

    companion object SpecTypeFinder {
        fun detect(file: File) : SpecType? {
            // wsdl files are classified without being read.
            if(file.isFile && file.extension == SOAP.value) return SOAP

            if(file.isFile && OPENAPI_FILE_EXTENSIONS.contains(file.extension)) {
                // The spec type is the first one whose key appears at the top level of the document
                return runCatching { file.readValue() as JSONObjectValue }
                    .getOrNull() ?.jsonObject
                    ?.let { obj -> entries.find { obj.containsKey(it.value) } }
            }

            return null
        }
    }
}
