/*
 * Classifies file-tree nodes as folders, operations, HTTP methods, send/receive actions or files
 * of a given format. It also answers which nodes are spec files, can be drilled into or can be
 * selected. Method and Action also accept a name string that is mapped onto their enum regardless
 * of case.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The custom serializer turns every subtype into one bare string, so the output carries no fields
 * or type discriminator.
 */
@Serializable(with = TreeNodeTypeSerializer::class)
/**
 * Represents the different types of nodes that can exist in the file tree.
 * This sealed class provides a type-safe way to categorize nodes.
 */
sealed class TreeNodeType {
    @Serializable
    enum class MethodType {
        @SerialName("get") GET,
        @SerialName("post") POST,
        @SerialName("put") PUT,
        @SerialName("delete") DELETE,
        @SerialName("patch") PATCH,
        @SerialName("head") HEAD,
        @SerialName("options") OPTIONS,
        @SerialName("trace") TRACE
    }

    @Serializable
    enum class FileType {
        @SerialName("openapi") OPENAPI,
        @SerialName("asyncapi") ASYNC_API,
        @SerialName("arazzo") ARAZZO,
        @SerialName("soap") SOAP,
        @SerialName("json") JSON,
        @SerialName("yaml") YAML,
        @SerialName("file") FILE,
        @SerialName("config") CONFIG
    }

    @Serializable
    enum class ActionType {
        @SerialName("send") SEND,
        @SerialName("receive") RECEIVE
    }

    data class Method(val methodType: MethodType) : TreeNodeType() {
        /**
         * The input is uppercased before lookup, so "get" and "Get" both give GET; a name that is
         * not in MethodType makes valueOf throw IllegalArgumentException.
         */
        constructor(method: String) : this(MethodType.valueOf(method.uppercase()))
    }

    data class Action(val actionType: ActionType) : TreeNodeType() {
        constructor(action: String) : this(ActionType.valueOf(action.uppercase()))
    }

    data object Folder : TreeNodeType()
    data object Operation : TreeNodeType()

    data class File(val fileType: FileType) : TreeNodeType() {
        fun isTypeSpec(): Boolean = fileType in listOf(FileType.OPENAPI, FileType.ASYNC_API, FileType.ARAZZO, FileType.SOAP)
        /**
         * Drillable types are a subset of the spec types: OpenAPI and AsyncAPI, but not Arazzo or
         * SOAP.
         */
        fun isDrillable(): Boolean = fileType in listOf(FileType.OPENAPI, FileType.ASYNC_API)

        fun isYamlOrJson(): Boolean = fileType in listOf(FileType.YAML, FileType.JSON)
    }

    fun isSpecFile(): Boolean {
        return this is File && this.isTypeSpec()
    }

    fun isDrillableSpecFile(): Boolean {
        return this is File && this.isDrillable()
    }

    /**
     * Non-file nodes are always selectable; among files, only the plain FILE type fails every
     * check and returns false.
     */
    fun isSelectable(): Boolean {
        return this !is File
                || this.fileType == FileType.CONFIG
                || this.isYamlOrJson()
                || this.isSpecFile()
    }
}
