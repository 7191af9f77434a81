/*
 * Runs the workflows of an Arazzo file step by step: each step either sends one HTTP request and
 * checks its success criteria, or runs a nested workflow, and its onSuccess/onFailure actions
 * (end, goto, retry) decide what comes next. One Run object holds the state shared by every call
 * of a single test: step and workflow outputs, the current inputs, the current step's request and
 * response, and the collected diagrams. runTest calls runWorkflow for each root workflow,
 * runWorkflow calls runStep for each step, and runStep can call runWorkflow again for a nested
 * workflow. record stores each step's outcome and emits it. resolve and evaluate fill in runtime
 * expressions, and criterion, compare and operand check conditions.
 */
package io.ralraro.studio.internal.core.studio.events.asynctests

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.jayway.jsonpath.JsonPath
import io.ralraro.arazzo.external.ArazzoDocument
import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.external.bodyNode
import io.ralraro.arazzo.external.Step
import io.ralraro.arazzo.external.parseArazzoFromFile
import io.ralraro.arazzo.external.workflowInputs
import io.ralraro.arazzo.external.workflowMermaid
import io.ralraro.core.Result
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.ContextDiagram
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.WorkflowStepDTO
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestRequest
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestResultEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.TaskRegistry
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The workflow test service (`workflowTests()` / `arazzoService()`): runs the workflows of an Arazzo
 * file against the given servers, stores each step's record under (run id, "workflow-step"), emits a
 * result event per step and an END event, and keeps a Mermaid diagram of each workflow's run.
 */
class WorkflowTestService(
    private val messageSender: EventPublisher,
    private val repository: FileStore,
    private val sessionId: String,
    private val taskRegistry: TaskRegistry,
) {
    /**
     * encodeDefaults makes fields that still hold their default values appear in stored entries
     * and event payloads, rather than being left out.
     */
    private val json = Json { encodeDefaults = true }
    private val mapper = ObjectMapper()
    /**
     * A single client serves every step of every run. The 10-second limit applies only to
     * connecting; each request also gets its own 30-second overall timeout in runStep.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * State for one runTest call. request and response are replaced by every HTTP step, so
     * evaluate always sees the current step's exchange. inputs is set again before each step,
     * because a nested workflow run inside the previous step replaces it.
     */
    private inner class Run(val eventId: String, val doc: ArazzoDocument, val servers: Map<String, String>, val inputFile: JsonNode) {
        val outputs = mutableMapOf<String, JsonNode>()   // "steps.<id>" / "workflows.<id>" to outputs object
        val contexts = mutableListOf<ContextDiagram>()
        var request: RequestType? = null
        var response: ResponseType? = null
        var inputs: JsonNode = mapper.createObjectNode()
    }

    /**
     * The input file sits next to the spec and is named after it, with only the last extension
     * removed: orders.arazzo.yaml pairs with orders.arazzo_input.json. If that file is absent, the
     * inputs start as an empty object. Any exception becomes an ERROR event and a false result.
     */
    suspend fun runTest(eventId: String, request: WorkflowTestRequest): Boolean {
        val passed = runCatching {
            val spec = File(request.path)
            val inputFile = spec.resolveSibling("${spec.nameWithoutExtension}_input.json")
            val run = Run(eventId, ArazzoDocument(spec), request.servers, if (inputFile.isFile) mapper.readTree(inputFile) else mapper.createObjectNode())
            // These are the workflow ids named by some step's workflowId field. Those workflows
            // run only when a step calls them. For example, if A has a step that calls B, only A
            // runs at the top level.
            val invoked = run.doc.workflows.flatMap { wf -> wf.path("steps").mapNotNull { it.get("workflowId")?.asText() } }.toSet()
            // map is eager, so every root workflow runs even after an earlier one has failed.
            val results = run.doc.steps.keys.filter { it !in invoked }.map { runWorkflow(run, it, workflowInputs(run.inputFile, it)) }
            // The diagram list is written once, after all root workflows have finished. If an
            // exception happens first, nothing is stored under CONTEXTS_KEY.
            repository.writeEntry(eventId, CONTEXTS_KEY, run.contexts.toList()) { json.encodeToString(ListSerializer(ContextDiagram.serializer()), it) }
            // all() on an empty list is true, so a file without root workflows passes.
            results.all { it }
        }.getOrElse { e ->
            messageSender.emit(sessionId, StudioEvent(eventId, EventType.ERROR, e.message ?: e.toString()))
            false
        }
        // END is emitted on both paths. When the run fails, it follows the ERROR event, and it
        // carries the spec path and the pass flag.
        messageSender.emit(sessionId, StudioEvent(eventId, EventType.END, "Tests complete"), request.path, passed)
        return passed
    }

    /**
     * Steps run by index. A goto changes the index and a retry keeps it. status maps each stepId
     * to passed, failed or skipped for this call's diagram, and passedAll collects the outcome
     * that is returned to the caller.
     */
    private suspend fun runWorkflow(run: Run, workflowId: String, inputs: JsonNode): Boolean {
        val steps = run.doc.steps[workflowId] ?: throw IllegalArgumentException("Unknown workflow $workflowId")
        val status = mutableMapOf<String, String>()
        val retries = mutableMapOf<String, Int>()
        var passedAll = true
        var index = 0
        // The stop check runs before each step. A stopped task therefore finishes its current
        // step, and the steps it never reached are marked skipped below.
        while (index in steps.indices && !taskRegistry.matchesKey(run.eventId)) {
            val step = steps[index]
            // A nested workflow run during the previous step may have replaced run.inputs, so this
            // workflow's own inputs are put back first.
            run.inputs = inputs
            val passed = runStep(run, step)
            // A step that is retried or jumped back to overwrites its status with its latest
            // outcome.
            status[step.stepId] = if (passed) "passed" else "failed"
            // The first action whose criteria all hold is chosen. An action with no criteria
            // always matches, because all() on nothing is true. The result is null when no action
            // is listed.
            val action = step.node.path(if (passed) "onSuccess" else "onFailure")
                .firstOrNull { a -> a.path("criteria").all { criterion(run, it) } }
            // With no matching action, a failed step ends the workflow as failed and a passed step
            // moves on to the next index. A goto does not fold the current step's own result into
            // passedAll.
            when (action?.path("type")?.asText()) {
                "end" -> { passedAll = passedAll && passed; break }
                "goto" -> {
                    // A goto by stepId only looks inside this workflow. An unknown id gives -1,
                    // which then falls through to the workflowId branch.
                    val target = action.get("stepId")?.asText()?.let { id -> steps.indexOfFirst { it.stepId == id } }
                    if (target != null && target >= 0) { index = target; continue }
                    // A goto to another workflow runs it with inputs taken from the input file,
                    // then ends this loop. That workflow's result is combined into passedAll.
                    action.get("workflowId")?.asText()?.let { passedAll = runWorkflow(run, it, workflowInputs(run.inputFile, it)) && passedAll }
                    break
                }
                "retry" -> {
                    // Retries are counted per stepId for this workflow call, and the first retry
                    // counts as 1. With retryLimit 2, a step runs at most three times before its
                    // result stands. retryAfter is in seconds, so 1.5 waits 1500 ms.
                    val count = retries.merge(step.stepId, 1, Int::plus)!!
                    // continue skips index++, so the same step runs again.
                    if (count <= action.path("retryLimit").asInt(1)) { delay((action.path("retryAfter").asDouble(0.0) * 1000).toLong()); continue }
                    // Once the limit is used up, a passing step moves on and a failing one ends
                    // the workflow.
                    passedAll = passedAll && passed
                    if (!passed) break
                }
                else -> if (!passed) { passedAll = false; break }
            }
            index++
        }
        // Only steps that were never reached are marked skipped, and each of them gets a
        // NOT_TESTED event. A step that ran and was later jumped past keeps its result.
        steps.filter { it.stepId !in status }.forEach { step ->
            status[step.stepId] = "skipped"
            emitResult(run.eventId, workflowId, step.stepId, CoverageStatus.NOT_TESTED.value, "skipped")
        }
        val outputs = mapper.createObjectNode()
        // Workflow outputs are resolved after the steps, so they can refer to
        // $steps.<id>.outputs.*. They are stored under workflows.<id>, where a calling step in
        // runStep picks them up.
        run.doc.workflows.find { it.path("workflowId").asText() == workflowId }?.path("outputs")?.fields()?.forEach { (k, v) -> outputs.set<JsonNode>(k, resolve(run, v)) }
        run.outputs["workflows.$workflowId"] = outputs
        val diagram = workflowMermaid(run.doc, workflowId, mapOf(workflowId to status))
        repository.writeEntry(run.eventId, workflowId, diagram) { it }
        // Each call adds one diagram, so a workflow that is called twice appears twice in the
        // contexts list.
        run.contexts.add(ContextDiagram(workflowId, diagram))
        return passedAll
    }

    /**
     * A step with a workflowId sends no HTTP request. Its parameters become the nested workflow's
     * inputs as name to resolved value, and that workflow's outputs are copied to steps.<stepId>.
     */
    private suspend fun runStep(run: Run, step: Step): Boolean {
        val requestTime = System.currentTimeMillis()
        val failures = mutableListOf<String>()
        step.node.get("workflowId")?.asText()?.let { sub ->
            val subInputs = mapper.createObjectNode().also { o -> step.node.path("parameters").forEach { p -> o.set<JsonNode>(p.path("name").asText(), resolve(run, p.path("value"))) } }
            val passed = runWorkflow(run, sub, subInputs)
            run.outputs["steps.${step.stepId}"] = run.outputs["workflows.$sub"] ?: mapper.createObjectNode()
            return record(run, step, passed, if (passed) emptyList() else listOf("Workflow $sub failed"), requestTime, null, null)
        }
        // These are cleared before parameters are resolved, so $statusCode or $response.* in this
        // step cannot pick up the previous step's exchange.
        run.request = null
        run.response = null
        // A step whose operation is missing is recorded as failed without sending anything.
        val op = step.operation ?: return record(run, step, false, listOf("Operation of step ${step.stepId} not found in the source descriptions"), requestTime, null, null)
        val base = (run.servers[op.sourceName] ?: run.servers.entries.find { File(it.key).name == op.specFile.name }?.value
            ?: op.api.servers?.firstOrNull()?.url ?: "").trimEnd('/')
        var path = op.path
        val query = mutableListOf<String>()
        val headers = mutableMapOf<String, String>()
        // Scalar values are used as text and containers as JSON text. Path values are URL-encoded
        // with "+" turned into "%20", so "a b" becomes "a%20b". Query values keep "+". Cookies are
        // joined into one header, such as "a=1; b=2". Any other "in" value is ignored.
        step.node.path("parameters").forEach { p ->
            val value = resolve(run, p.path("value")).let { if (it.isValueNode) it.asText() else it.toString() }
            when (p.path("in").asText()) {
                "path" -> path = path.replace("{${p.path("name").asText()}}", URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20"))
                "header" -> headers[p.path("name").asText()] = value
                "query" -> query.add(p.path("name").asText() + "=" + URLEncoder.encode(value, Charsets.UTF_8))
                "cookie" -> headers.merge("Cookie", "${p.path("name").asText()}=$value") { a, b -> "$a; $b" }
            }
        }
        // The payload is resolved first, then each replacement is written at its JSON pointer. A
        // Content-Type header parameter with that exact key takes precedence over contentType,
        // which defaults to application/json.
        val bodyNode = step.node.get("requestBody")?.let { rb ->
            val payload = resolve(run, rb.path("payload"))
            rb.path("replacements").forEach { r -> setAt(payload, r.path("target").asText(), resolve(run, r.path("value"))) }
            headers.putIfAbsent("Content-Type", rb.path("contentType").asText("application/json"))
            payload
        }
        // A text payload is sent as it is, and any other node is sent serialised as JSON.
        val body = bodyNode?.let { if (it.isTextual) it.asText() else mapper.writeValueAsString(it) }
        val url = base + path + if (query.isEmpty()) "" else "?" + query.joinToString("&")
        val request = RequestType(op.method.uppercase(), url, headers, body)
        // The request is stored before sending, so it is recorded even when the send fails.
        run.request = request
        // A transport error adds a failure and leaves the response null. In that case no criteria
        // are checked and no step outputs are stored.
        val response = runCatching {
            val builder = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
                .method(op.method.uppercase(), body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            headers.forEach { (k, v) -> builder.header(k, v) }
            val answer = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
            // Repeated header values are joined with commas. evaluate's header lookup later takes
            // only the first part.
            ResponseType(answer.statusCode(), answer.headers().map().mapValues { it.value.joinToString(",") }, answer.body())
        }.getOrElse { failures.add("Request ${request.method} $url failed: ${it.message ?: it}"); null }
        run.response = response
        if (response != null) {
            // Every criterion is checked, so all unmet ones are reported, each with its condition
            // and context.
            step.node.path("successCriteria").forEach { c ->
                if (!criterion(run, c)) failures.add("Success criterion not met: ${c.path("condition").asText()}" + (c.get("context")?.let { " (context ${it.asText()})" } ?: ""))
            }
            val outputs = mapper.createObjectNode()
            // Outputs are resolved after run.response is set, so they can use $response.body or
            // $statusCode.
            step.node.path("outputs").fields().forEach { (k, v) -> outputs.set<JsonNode>(k, resolve(run, v)) }
            run.outputs["steps.${step.stepId}"] = outputs
        }
        // A response time is set only when a response arrived.
        return record(run, step, failures.isEmpty(), failures, requestTime, response?.let { System.currentTimeMillis() }, response)
    }

    /**
     * Stores the step's HookTestRecord under the key built from its workflowId and stepId, with
     * the failure messages joined by newlines, and emits a COVERED event marked success or failed.
     * findTestData reads this key back as a list of TestData.
     */
    private suspend fun record(run: Run, step: Step, passed: Boolean, failures: List<String>, requestTime: Long, responseTime: Long?, response: ResponseType?): Boolean {
        val result = if (passed) Result.Success() else Result.Failure(failures.joinToString("\n"))
        val record = HookTestRecord("${step.workflowId} ${step.stepId}", if (passed) TestResult.Success else TestResult.Failed, result, requestTime, responseTime, run.request, response)
        val key = DataRepresentation.ArazzoApiDataRepresentation(step.workflowId, step.stepId).serializeToKey()
        repository.appendEntry(run.eventId, key, TestData(record)) { json.encodeToString(TestData.serializer(), it) }
        emitResult(run.eventId, step.workflowId, step.stepId, CoverageStatus.COVERED.value, if (passed) "success" else "failed")
        return passed
    }

    /**
     * Wraps one step's outcome as a JSON DATA event of the run.
     */
    private suspend fun emitResult(eventId: String, workflow: String, step: String, remark: String, result: String) {
        val event = WorkflowTestResultEvent(workflow = workflow, step = step, remark = remark, result = result)
        messageSender.emit(sessionId, StudioEvent(eventId, EventType.DATA, json.encodeToString(WorkflowTestResultEvent.serializer(), event)))
    }

    /** Resolves runtime expressions: a whole-string `$expr`, or `{$expr}` parts inside a string, in any nested value. */
    private fun resolve(run: Run, value: JsonNode): JsonNode = when {
        value.isObject -> mapper.createObjectNode().also { o -> value.fields().forEach { (k, v) -> o.set<JsonNode>(k, resolve(run, v)) } }
        value.isArray -> mapper.createArrayNode().also { a -> value.forEach { a.add(resolve(run, it)) } }
        // A string that is entirely an expression is replaced by the evaluated node and keeps its
        // type, so "$statusCode" becomes the number 200. An unresolved expression becomes JSON
        // null. This branch wins even when the string also contains {$.
        value.isTextual && value.asText().startsWith("$") -> evaluate(run, value.asText()) ?: mapper.nullNode()
        // Embedded expressions become text, and unresolved ones become an empty string. For
        // example, "/pets/{$steps.create.outputs.id}" with id 7 becomes "/pets/7".
        value.isTextual && value.asText().contains("{$") -> mapper.nodeFactory.textNode(Regex("""\{(\$[^}]+)}""").replace(value.asText()) { m ->
            evaluate(run, m.groupValues[1])?.let { if (it.isValueNode) it.asText() else it.toString() } ?: "" })
        else -> value
    }

    /**
     * The expression is split at the first '#' into a dotted head and a JSON pointer. For example,
     * "$response.body#/items/0/id" gives the parts [response, body] and the pointer "/items/0/id".
     * "$steps.create.outputs.id" reads outputs["steps.create"] and then id. The third part must be
     * "outputs", otherwise the result is null.
     */
    private fun evaluate(run: Run, expression: String): JsonNode? {
        val f = mapper.nodeFactory
        val (head, pointer) = expression.trim().split("#", limit = 2).let { it[0] to it.getOrNull(1) }
        val parts = head.removePrefix("$").split(".")
        val node: JsonNode? = when (parts[0]) {
            "statusCode" -> run.response?.status?.let { f.numberNode(it) }
            "method" -> run.request?.method?.let { f.textNode(it) }
            "url" -> run.request?.url?.let { f.textNode(it) }
            "inputs" -> parts.drop(1).fold(run.inputs as JsonNode?) { n, p -> n?.get(p) }
            "steps", "workflows" -> parts.drop(3).fold(run.outputs["${parts[0]}.${parts.getOrNull(1)}"]?.takeIf { parts.getOrNull(2) == "outputs" }) { n, p -> n?.get(p) }
            "response", "request" -> {
                // Header names are matched case-insensitively, and the rest of the dotted parts
                // are rejoined, so names that contain dots still resolve.
                val headersOf = if (parts[0] == "response") run.response?.headers else run.request?.headers
                when (parts.getOrNull(1)) {
                    "body" -> (if (parts[0] == "response") run.response?.bodyJson() else bodyNode(run.request?.body))
                    "header" -> headersOf?.entries?.find { it.key.equals(parts.drop(2).joinToString("."), true) }?.value?.let { f.textNode(it.split(",").first()) }
                    else -> null
                }
            }
            else -> null
        }
        // A pointer that finds nothing gives null rather than Jackson's missing node.
        return if (pointer != null) node?.at(pointer)?.takeUnless { it.isMissingNode } else node
    }

    /**
     * type may be a string or an object with its own type field, and it defaults to simple. Any
     * exception, such as a bad regex, a bad JSONPath or a path that is not found, makes the
     * criterion false.
     */
    private fun criterion(run: Run, criterion: JsonNode): Boolean {
        val condition = criterion.path("condition").asText()
        val type = criterion.path("type").let { if (it.isObject) it.path("type").asText() else it.asText("simple") }
        val context = criterion.get("context")?.asText()?.let { evaluate(run, it) }
        return runCatching {
            // regex counts a partial match, and a null context becomes an empty string. jsonpath
            // treats an empty collection as false, uses a boolean as it is, and treats anything
            // else as true when non-null. simple splits on "||" and then "&&", so "&&" binds
            // tighter. Only an outer parenthesis on each atom is stripped.
            when (type) {
                "regex" -> Regex(condition).containsMatchIn(context?.let { if (it.isValueNode) it.asText() else it.toString() } ?: "")
                "jsonpath" -> when (val r = JsonPath.parse(mapper.writeValueAsString(context ?: mapper.nullNode())).read<Any?>(condition)) {
                    is Collection<*> -> r.isNotEmpty()
                    is Boolean -> r
                    else -> r != null
                }
                else -> condition.split("||").any { alternative -> alternative.split("&&").all { compare(run, it.trim().removePrefix("(").removeSuffix(")").trim()) } }
            }
        }.getOrDefault(false)
    }

    /**
     * An atom without an operator is true when its value is non-null and not false.
     */
    private fun compare(run: Run, atom: String): Boolean {
        val match = Regex("""^(.+?)\s*(==|!=|>=|<=|>|<)\s*(.+)$""").find(atom) ?: return operand(run, atom).let { it != null && it != false }
        val (l, op, r) = match.destructured
        val left = operand(run, l.trim())
        val right = operand(run, r.trim())
        // Two numbers are compared as doubles, so 200 == 200.0 holds.
        if (left is Number && right is Number) {
            val c = left.toDouble().compareTo(right.toDouble())
            return when (op) { "==" -> c == 0; "!=" -> c != 0; ">" -> c > 0; "<" -> c < 0; ">=" -> c >= 0; else -> c <= 0 }
        }
        // Otherwise the values are compared as text, with null giving "null". The ordering
        // operators are lexicographic, so "10" < "9".
        val c = left.toString().compareTo(right.toString())
        return when (op) { "==" -> left == right || (left != null && c == 0); "!=" -> left != right && c != 0; ">" -> c > 0; "<" -> c < 0; ">=" -> c >= 0; else -> c <= 0 }
    }

    /**
     * An expression is turned into a Kotlin value: a number, a boolean, null, text, or JSON text
     * for a container. A quoted literal loses its first and last characters. Bare words become a
     * Long, then a Double, then stay as raw text, so 200 gives a Long, 1.5 gives a Double and ok
     * gives "ok".
     */
    private fun operand(run: Run, text: String): Any? = when {
        text.startsWith("$") -> evaluate(run, text)?.let { n -> when { n.isNumber -> n.numberValue(); n.isBoolean -> n.booleanValue(); n.isNull -> null; n.isValueNode -> n.asText(); else -> n.toString() } }
        text.length >= 2 && (text.first() == '\'' || text.first() == '"') -> text.substring(1, text.length - 1)
        text == "true" -> true
        text == "false" -> false
        text == "null" -> null
        else -> text.toLongOrNull() ?: text.toDoubleOrNull() ?: text
    }

    /**
     * The pointer is split into a parent pointer and a last segment, which is unescaped ~1 to /
     * before ~0 to ~. For example, "/pet/name" sets name on /pet, and "/name" sets it on the root.
     * Nothing is set when the parent is not an object.
     */
    private fun setAt(target: JsonNode, pointer: String, value: JsonNode) {
        val parentPointer = pointer.substringBeforeLast('/')
        val parent = if (parentPointer.isEmpty()) target else target.at(parentPointer)
        val name = pointer.substringAfterLast('/').replace("~1", "/").replace("~0", "~")
        (parent as? ObjectNode)?.set<JsonNode>(name, value)
    }

    /**
     * Decodes the records that record stored for one workflow step of the run.
     */
    fun findTestData(eventId: String, request: WorkflowTestDataRequest): List<TestData>? =
        repository.readEntry(eventId, DataRepresentation.ArazzoApiDataRepresentation(request.workflow, request.step).serializeToKey()) {
            json.decodeFromString(ListSerializer(TestData.serializer()), it.readText())
        }

    fun findContexts(eventId: String): List<ContextDiagram>? =
        repository.readEntry(eventId, CONTEXTS_KEY) { json.decodeFromString(ListSerializer(ContextDiagram.serializer()), it.readText()) }

    /** The workflows' steps of an Arazzo file, for /specifications/endpoints. */
    fun workflowMetadata(specFile: File): SpecMetadata<WorkflowStepDTO> =
        SpecMetadata(parseArazzoFromFile(specFile).flatMap { (workflow, steps) -> steps.map { WorkflowStepDTO(workflow, it.stepId) } }, "")

    private companion object {
        // runTest stores the run's diagram list under this key, alongside the entries that
        // runWorkflow writes under each workflowId.
        const val CONTEXTS_KEY = "__contexts__"
    }
}
