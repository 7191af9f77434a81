/*
 * Registers the studio's HTTP routes for specifications, file content and config on a Ktor Route,
 * and holds the helpers those routes share. Most handlers first resolve the per-user working
 * directory from the CacheDirStrategy and the session's user identifier. Where a request names a
 * path, they then check it with ensureWithinBase before touching the file. validateSpecFile
 * decides which files count as specifications and listFiles filters by it. buildTree,
 * buildOperationTree and buildChannelTree turn directories and spec contents into TreeNode lists
 * for the tree view. Other helpers read AsyncAPI operations, parse upload size limits and
 * re-serialize config payloads in the format of an existing file.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.ConfigLoadResponse
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.dto.Specification
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.async.api.ChannelDTO
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.core.loader.AsyncSpecReader
import io.ralraro.async.core.loader.loadSpec
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.BreadCrumbToJsonPathConverter
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.openapi.generator.usecase.snapshot.OpenAPIMockServerSnapshotGeneratorUseCase
import io.ralraro.studio.internal.core.studio.dto.AsyncChannelDTO
import io.ralraro.studio.internal.core.studio.dto.AsyncTestOperationDTO
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TreeNode
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.core.studio.session.resolveSession
import io.ralraro.studio.internal.core.studio.session.resolveSessionInfo
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.relativePathFrom
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.settings.AppSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Receives a specification, checks that its file is valid and of a known spec type, and answers OK. */
internal fun specificationRoute(): suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
    val specification = call.receive<Specification>()
    val specFile = validateSpecFile(File(specification.path))
        .unwrapOrContractException()
    specFile.requireSpecType()

    call.respond(HttpStatusCode.OK)
}

/**
 * Loads the Ralraro config from the session's working directory and answers with the
 * provided and consumed specs it lists; answers with an empty response when there is no config file.
 */
internal fun configLoadRoute(
    cacheDirStrategy: CacheDirStrategy,
    baseDir: File,
): suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = loadConfig@{
    // The config root is per user: the strategy maps baseDir plus the session's user identifier to
    // the directory searched for the config.
    val rootDir = cacheDirStrategy.resolve(
        baseDir,
        SessionContexts.resolveSessionInfo(this).userIdentifier,
    )
    // getConfigFilePath only picks the expected location under the root; the file itself may not
    // exist yet.
    val configFile = File(getConfigFilePath(rootDir.path))
    val configRelativePath = try {
        // Forward slashes keep the reported path the same on every OS, e.g. "sub\ralraro.yaml"
        // becomes "sub/ralraro.yaml"; a config outside the root or a failure falls back to the
        // file name alone.
        configFile.relativeToOrNull(rootDir)?.path?.replace(File.separatorChar, '/') ?: configFile.name
    } catch (e: Exception) {
        configFile.name
    }

    // With no config file the client still gets OK, carrying a ConfigLoadResponse built from its
    // default values.
    if (!configFile.exists()) {
        call.respond(HttpStatusCode.OK, ConfigLoadResponse())
        return@loadConfig
    }

    // Parsing errors from loadRalraroConfig are not caught here and propagate out of the route.
    val config = loadRalraroConfig(configFile.path)
    val providedSpecs = mutableListOf<ProvidedSpec>()
    val consumedSpecs = mutableListOf<ConsumedSpec>()
    // One specification source can add entries to both lists, and entries keep the order in which
    // they appear in the config.
    config.specificationSources.forEach { specificationSource ->
        specificationSource.test.forEach { test ->
            if (test.baseUrl == null) return@forEach
            // Only tests that declare a baseUrl reach this point; an unset resiliency suite
            // becomes ResiliencyTestSuite.none.
            providedSpecs += ProvidedSpec(
                specification = canonicalPathOf(rootDir, test.specFile),
                baseUrl = test.baseUrl ?: "",
                resiliencyTests = test.resiliencyTestSuite ?: ResiliencyTestSuite.none,
            )
        }
        // Mock stubs become consumed specs and keep the stub's port.
        specificationSource.mock.forEach { stub ->
            // Mocks without a port or on port 0 are not listed
            if (stub.port == null || stub.port == 0) return@forEach
            consumedSpecs += ConsumedSpec(
                specification = canonicalPathOf(rootDir, stub.specFile),
                port = stub.port ?: 8080,
            )
        }
    }
    // Both the file's config version and the latest known version are sent, so the client can
    // compare them.
    call.respond(
        HttpStatusCode.OK,
        ConfigLoadResponse(
            provides = providedSpecs,
            consumes = consumedSpecs,
            configPath = configRelativePath,
            configVersion = config.version.value,
            latestConfigVersion = RalraroConfigVersion.latestVersion.value,
        ),
    )
}

/** Canonical path of [specFile], resolved against [baseDir] unless it is absolute. */
private fun canonicalPathOf(baseDir: File, specFile: File): String {
    // Relative spec paths resolve against the config root, e.g. "specs/a.yaml" under "/w/u1"
    // becomes "/w/u1/specs/a.yaml"; canonicalPath also collapses ".." segments and symlinks.
    return try {
        val resolved = if (specFile.isAbsolute) specFile else baseDir.resolve(specFile)
        resolved.canonicalPath
    } catch (e: Exception) {
        // If resolution throws, the spec path is canonicalized on its own, so a relative path is
        // taken against the process working directory instead of the root.
        specFile.canonicalPath
    }
}

/**
 * maxUploadSize reaches only the import handler, and settings reach the run, reset and tree
 * routes; every route resolves the user directory again per request.
 */
fun Route.registerSpecRoutes(
    baseDir: File, strategy: CacheDirStrategy, maxUploadSize: String?, settings: AppSettings
) {
    // Existence is checked before the base check so a missing file gets its own message;
    // ensureWithinBase throws IllegalArgumentException for paths outside the user directory.
    post("/specification/dictionary") {
        val path = call.parameters["path"] ?: throw ContractException("File path is missing")
        val specFile = File(path)
        if (!specFile.exists()) throw ContractException("File does not exist: ${specFile.canonicalPath}")

        val baseDirPath = strategy.resolve(baseDir, resolveSessionInfo().userIdentifier)
        ensureWithinBase(specFile, baseDirPath)

        val specType = specFile.requireSpecType()
        // requireSpecType runs first, and any spec type other than OpenAPI is then rejected.
        if (specType != SpecType.OPENAPI) throw ContractException("Dictionary can only be generated for OpenAPI specifications")

        // The generator receives the session's loaded config, and the directory it returns is
        // reported as a TreeNode relative to the user's directory.
        val tempDirectory = OpenAPIMockServerSnapshotGeneratorUseCase.execute(
            specFile,
            resolveSession().loadConfig(),
            true
        )
        call.respond(TreeNode(tempDirectory, tempDirectory.relativePathFrom(baseDirPath)))
    }

    post("/specifications/load", specificationRoute())

    post("/specifications/endpoints") {
        specificationHandler()
    }

    get("/content/load") {
        // Returns the raw UTF-8 text of any file inside the user directory, without checking that
        // it is a specification.
        val path = call.parameters["path"] ?: throw ContractException("File path is missing")
        val file = File(path)
        val baseDirPath = strategy.resolve(baseDir, resolveSessionInfo().userIdentifier)
        ensureWithinBase(file, baseDirPath)
        // A directory or a missing file makes readText throw.
        call.respond(file.readText(Charsets.UTF_8))
    }

    post("/content/save") {
        SpecSaveHandler(strategy, baseDir).executeHandler(this, it)
    }

    post("/content/execute") {
        SpecRunHandler(strategy, baseDir, settings).executeHandler(this, it)
    }

    get("/specifications/lint") {
        val path = call.parameters["path"] ?: throw ContractException("File path is missing")
        // The path is canonicalized once, so the base check and the parser both see the same
        // resolved file.
        val file = File(path).canonicalFile
        val baseDirPath = strategy.resolve(baseDir, resolveSessionInfo().userIdentifier)
        ensureWithinBase(file, baseDirPath)

        val specification = OpenApiSpecification.fromFile(file.canonicalPath, true)
        // toFeatureLenient yields a pair whose second element holds the problems found, which are
        // turned into issues located by JSON paths.
        val feature = specification.toFeatureLenient()
        val issues = feature.second.toIssues(BreadCrumbToJsonPathConverter(BreadCrumbToJsonPathConverter.commonConfig))
        call.respond(issues)
    }

    post("/specifications/test-backward-compatibility") {
        SpecCompatibilityHandler()(this)
    }

    post("/specifications/reset") {
        // With the local strategy there is no per-user directory to rebuild, so the route answers
        // OK without doing anything.
        if (strategy == CacheDirStrategy.local) {
            call.respond(HttpStatusCode.OK)
            return@post
        }
        // The session is expired and its idle timer cancelled before the directory is rebuilt.
        SessionRegistry.expireSession(call.sessionId)
        SessionRegistry.cancelIdleTimer(call.sessionId)
        val userId = resolveSessionInfo().userIdentifier
        try {
            // resetSession runs this block, which must clear before it creates so the user ends up
            // with a fresh working directory.
            val userSession = resolveSession().resetSession {
                clearWorkingDirectory(settings, baseDir, userId)
                createWorkingDirectory(settings, baseDir, userId)
            }

            val userWorkDir = strategy.resolve(baseDir, userId)
            // buildTree lists only direct children, so only spec files at the top level of the new
            // directory are watched.
            userSession.watchFiles(specFilesOf(buildTree(userWorkDir, userWorkDir, settings)))
            resolveSession().emitWatcherReset()
            call.respond(
                mapOf(
                    "status" to "success",
                    "message" to "Working directory reset for user $userId",
                    "path" to strategy.resolve(baseDir, userId).absolutePath
                )
            )
        } catch (e: Exception) {
            // The failure is logged with its cause and reported to the client as a
            // ContractException carrying the original message.
            logger.log(e, "Failed to reset working directory for user $userId")
            throw ContractException("Unable to reset working directory: ${e.message}")
        }
    }

    get("/specifications/tree") {
        // When no path is given, the tree starts at the user's own working directory.
        val userWorkDir = strategy.resolve(baseDir, resolveSessionInfo().userIdentifier)
        val path = call.parameters["path"]
        val target = File(path ?: userWorkDir.canonicalPath)
        ensureWithinBase(target, userWorkDir)
        // Existence is checked only after the base check, so a path outside the base fails with
        // the access error even if it is missing.
        if (!target.exists()) throw ContractException("Node does not exist")

        // A spec file answers with its contents rather than children: OpenAPI operations grouped
        // by path, or AsyncAPI channels grouped by address.
        if (target.isFile && target.requireSpecType() == SpecType.OPENAPI) {
            val metadata = resolveSession().contractTestService.listOperations(target)
            call.respond(buildOperationTree(metadata, target))
        } else if (target.isFile && target.requireSpecType() == SpecType.ASYNC_API) {
            val api = AsyncSpecificationAPI.from(target, ExecutionMode.TEST)
            val channels = api.getChannels()
            call.respond(buildChannelTree(channels, target))
        } else if (!target.isDirectory) {
            throw ContractException("Node is not a directory")
        } else {
            // Each directory listing re-registers its spec files with the session's watcher.
            val tree = buildTree(target, userWorkDir, settings)
            resolveSession().specWatcher.watchFiles(specFilesOf(tree))
            call.respond(tree)
        }
    }

    post("/specifications/import") {
        ImportUploadHandler(strategy, baseDir, maxUploadSize).invoke(this)
    }
    post("/config/export") {
        ExportRalraroHandler(strategy, baseDir).create(this, it)
    }
    // Form-based config editing
    post("/config/form/save") {
        ConfigFormSaveHandler(strategy, baseDir).create(this, it)
    }
    get("/config/load", configLoadRoute(strategy, baseDir))
}

/**
 * Steps run in order: execution info from the file, a TEST-mode reader, then load, resolve and
 * model. Operations of every group are flattened, a blank operationId falls back to the channel
 * name, and duplicates sharing operation, channel and action keep only the first. The metadata's
 * second field is always an empty string.
 */
internal fun readAsyncTestOperations(file: File): SpecMetadata<AsyncTestOperationDTO> {
    val executionInfo = SpecExecutionInfo.from(file)
    val reader = AsyncSpecReader.create(executionInfo, ExecutionMode.TEST)
    val rawModel = reader.source().loadSpec()
    val settings = reader.resolve(rawModel)
    val model = reader.toModel(settings)
    val operations = model
        .flatMap { group -> group.operations() }
        .map { operation ->
            AsyncTestOperationDTO(
                operation = operation.operationId().ifBlank { null } ?: operation.channelName(),
                channel = operation.channelName(),
                action = operation.action().toString()
            )
        }
        .distinctBy { op -> "${op.operation}|${op.channel}|${op.action}" }
    return SpecMetadata(operations, "")
}

/**
 * Same pipeline as readAsyncTestOperations, but the reader is built in ExecutionMode.NONE and the
 * entries are AsyncChannelDTOs.
 */
internal fun readAsyncChannels(file: File): SpecMetadata<AsyncChannelDTO> {
    val executionInfo = SpecExecutionInfo.from(file)
    val reader = AsyncSpecReader.create(executionInfo, ExecutionMode.NONE)
    val rawModel = reader.source().loadSpec()
    val settings = reader.resolve(rawModel)
    val model = reader.toModel(settings)
    val channels = model
        .flatMap { group -> group.operations() }
        .map { operation ->
            AsyncChannelDTO(
                operation = operation.operationId().ifBlank { null } ?: operation.channelName(),
                channel = operation.channelName(),
                action = operation.action().toString()
            )
        }
        .distinctBy { op -> "${op.operation}|${op.channel}|${op.action}" }
    return SpecMetadata(channels, "")
}

/**
 * A recursive walk also yields the directory itself and subdirectories, but validateSpecFile only
 * passes existing files with a SOAP or OpenAPI extension. A null from listFiles becomes an empty
 * list. Every file with an OpenAPI extension is parsed during filtering.
 */
internal fun listFiles(dir: File, recursive: Boolean = false): List<File> {
    val fileList = if (recursive) dir.walk().toList() else dir.listFiles()?.toList().orEmpty()
    logger.debug("Found ${fileList.size} files in ${dir.canonicalPath}")
    return fileList.filter {
        val validation = validateSpecFile(it)
        validation is HasValue<File>
    }
}

/**
 * Both sides are canonicalized, so ".." and symlinks are resolved before comparing. Kotlin's
 * File.startsWith compares whole path components, so "/w/u10" is not inside "/w/u1" while the base
 * itself passes. Failure throws IllegalArgumentException with the message below.
 */
internal fun ensureWithinBase(target: File, baseDir: File) {
    val baseCanonical = baseDir.canonicalFile
    val targetCanonical = target.canonicalFile
    require(targetCanonical.startsWith(baseCanonical)) {
        "Access denied: ${targetCanonical.path} is outside ${baseCanonical.path}"
    }
}

/**
 * Lists one level only, with directories before files and then names ignoring case, e.g. [b.yaml,
 * A, a.json] becomes [A, a.json, b.yaml]; an unreadable dir gives an empty list.
 */
private fun buildTree(dir: File, baseDir: File, settings: AppSettings): List<TreeNode> {
    return dir.listFiles()
        ?.toList()
        ?.filter { it.isVisibleFile() }
        ?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        ?.map { child -> TreeNode(child, child.relativePathFrom(baseDir)) }
        ?: emptyList()
}

// Hidden entries are skipped, except the .ralraro directory.
private fun File.isVisibleFile(): Boolean {
    return name == ".ralraro" || !name.startsWith(".")
}

/**
 * Keeps nodes whose type counts as a spec file and turns each node's path back into a File.
 */
private fun specFilesOf(nodes: List<TreeNode>): List<File> {
    return nodes.filter { it.type.isSpecFile() }.map { File(it.path) }
}

/**
 * Reports problems as a ReturnValue instead of throwing, checking in order: existence, SOAP
 * extension, then OpenAPI extension with content.
 */
internal fun validateSpecFile(file: File): ReturnValue<File> {
    if (!file.exists())
        return HasFailure("File does not exist")

    // SOAP files are accepted by extension alone, without reading their content.
    if (file.isFile && file.extension == SpecType.SOAP.fileExtension()) return HasValue(file)

    if (file.isFile && file.extension in OPENAPI_FILE_EXTENSIONS)
        return try {
            val value = file.readValue()
            // The root must be an object; a YAML list, for example, throws here and is caught
            // below as HasException.
            if (value !is JSONObjectValue) {
                throw ClassCastException("Expected JSONObjectValue but got ${value::class.simpleName}")
            }
            val jsonObject = value.jsonObject

            val hasOpenApi = jsonObject.containsKey("openapi")
            val hasAsyncApi = jsonObject.containsKey("asyncapi")
            val hasArazzo = jsonObject.containsKey("arazzo")

            // Any one of the three top-level keys is enough to accept the file.
            if (!hasOpenApi && !hasAsyncApi && !hasArazzo) {
                HasFailure("Does not have an openapi or asyncapi or arazzo key")
            } else {
                HasValue(file)
            }
        } catch (e: Throwable) {
            HasException(e)
        }

    // Directories and files with other extensions end here.
    return HasFailure("Not a file or does not have an OpenAPI extension")
}

/**
 * Units are matched ignoring case and are binary: "10mb" gives 10 * 1048576 = 10485760, "512kb"
 * gives 524288, and "2048" is taken as bytes. Unknown units such as "1GB", non-numbers and null
 * give null.
 */
internal fun parseSizeValue(value: String?): Long? {
    if (value == null) return null
    val normalized = value.uppercase()
    return when {
        normalized.endsWith("KB") -> normalized.stripSizeUnit().toLongOrNull()?.times(1024)
        normalized.endsWith("MB") -> normalized.stripSizeUnit().toLongOrNull()?.times(1024 * 1024)
        else -> normalized.trim().toLongOrNull()
    }
}

/**
 * Drops the two unit letters and surrounding spaces, e.g. "10 MB" becomes "10".
 */
private fun String.stripSizeUnit(): String = trim().dropLast(2).trim()

/**
 * The output format follows the existing file's lowercased extension. The result pairs the text,
 * ending in a newline, with that extension; YAML keeps "yml" or "yaml" as found. Other extensions
 * throw ContractException.
 */
internal fun serializeConfigFor(yamlPayload: JsonObject, existing: File): Pair<String, String> {
    val extension = existing.extension.lowercase()
    return when (extension) {
        "yml", "yaml" -> {
            // The payload's JSON text is read into a tree by the YAML mapper and written back out
            // as YAML.
            val node = yamlMapper.readTree(yamlPayload.toString())
            val yaml = yamlMapper.writeValueAsString(node)
            ensureTrailingNewline(yaml) to extension
        }
        "json" -> {
            val jsonString =
                Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), yamlPayload)
            ensureTrailingNewline(jsonString) to "json"
        }
        else -> throw ContractException("Unsupported config file extension for form save: .$extension")
    }
}

/**
 * Adds at most one newline and leaves text that already ends in one unchanged.
 */
private fun ensureTrailingNewline(value: String): String {
    return if (value.endsWith("\n")) value else "$value\n"
}

/**
 * Builds one parent node per distinct path, in first-seen order, with one child per operation. A
 * file "petstore.yaml" gives spec name "PetstoreApi". A GET on "/pets/{id}" gets operationPath
 * "{$sourceDescriptions.PetstoreApi.url}#/paths/~1pets~1{id}/GET" with the method as given. The
 * child title is the operationId or the lowercased method.
 */
private fun buildOperationTree(operations: List<OperationDTO>, file: File): List<TreeNode> {
    val baseName = file.nameWithoutExtension.replaceFirstChar { char -> char.uppercase() }
    val specName = "${baseName}Api"
    val grouped = operations.groupBy { it.path }
    return grouped.mapValues { (path, ops) ->
        val escapedPath = path.replace("/", "~1")
        val children = ops.map { operation ->
            val child = operation.metadata?.operationId ?: operation.method.lowercase()
            TreeNode(
                title = child,
                type = TreeNodeType.Method(operation.method),
                path = file.canonicalPath,
                hasMoreChildren = false,
                displayablePath = child,
                data = buildJsonObject {
                    put(
                        "operationPath",
                        JsonPrimitive("{\$sourceDescriptions.$specName.url}#/paths/$escapedPath/${operation.method}")
                    )
                    // The operationId reference is added only when the operation has an
                    // operationId.
                    operation.metadata?.operationId?.let {
                        put("operationId", JsonPrimitive("\$sourceDescriptions.$specName.${it}"))
                    }
                }
            )
        }

        TreeNode(
            title = path,
            type = TreeNodeType.Operation,
            path = file.canonicalPath,
            hasMoreChildren = false,
            displayablePath = path,
            children = children
        )
    }.values.toList()
}

/**
 * The spec name gains an "Async" prefix, e.g. "orders.yaml" gives "AsyncOrdersApi", and channels
 * are grouped by address.
 */
private fun buildChannelTree(channels: List<ChannelDTO>, file: File): List<TreeNode> {
    val baseName = file.nameWithoutExtension.replaceFirstChar { char -> char.uppercase() }
    val specName = "Async${baseName}Api"
    val flatKeys = channels.map { c -> c.operationId ?: c.channelAddress }
    // Collects keys that occur more than once across all channels; it counts the whole list once
    // per distinct key.
    val duplicated = (flatKeys.toSet().filter { k -> flatKeys.count { it == k } > 1 }).toSet()
    val grouped = channels.groupBy { it.channelAddress }
    return grouped.mapValues { (channel, ops) ->
        val children = ops.map { operation ->
            val baseId = operation.operationId?.takeIf(String::isNotBlank) ?: channel
            val nodeId = buildString {
                append(baseId)
                // Only duplicated ids get the action value appended with its first letter
                // capitalized, so operations sharing an id still get distinct titles.
                if (duplicated.contains(baseId)) {
                    append(capitalizeFirstChar(operation.action.value))
                }
            }
            TreeNode(
                title = nodeId,
                type = TreeNodeType.Action(operation.action.toString()),
                path = file.canonicalPath,
                hasMoreChildren = false,
                displayablePath = nodeId,
                data = buildJsonObject {
                    // The channel address is inserted into the pointer as it is, without escaping.
                    put("channelPath", JsonPrimitive("{\$sourceDescriptions.$specName.url}#/channels/$channel"))
                    // The operationId reference is written only when the id is non-blank.
                    operation.operationId?.takeIf(String::isNotBlank)?.let {
                        put("operationId", JsonPrimitive("\$sourceDescriptions.$specName.${operation.operationId}"))
                    }
                }
            )
        }
        TreeNode(
            title = channel,
            type = TreeNodeType.Operation,
            path = file.canonicalPath,
            hasMoreChildren = false,
            displayablePath = channel,
            children = children
        )
    }.values.toList()
}

/**
 * The JvmName is needed because this extension and the two-argument function would otherwise have
 * the same JVM signature (File, File) in one file class.
 */
@JvmName("ensureWithinBaseReceiver")
internal fun File.ensureWithinBase(base: File) = ensureWithinBase(this, base)

/** The members above under the object form their callers use. */
internal object StudioRoutes {
    // The fully qualified name is needed because an unqualified call would resolve to this member
    // and call itself.
    fun validateSpecFile(file: File): ReturnValue<File> = io.ralraro.studio.internal.core.studio.handlers.validateSpecFile(file)
    fun asyncTestOperations(file: File) = readAsyncTestOperations(file)
    fun asyncChannels(file: File) = readAsyncChannels(file)
}
