// Stands in for the maker's core library: reads a WSDL 1.1 contract (JDK DOM) into a Feature with one
// scenario per SOAP operation (POST to the port's address path, its SOAPAction), builds request and
// response envelopes from the XML schema, checks a response envelope against it and finds the
// scenario of an incoming SOAP request.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

private const val WSDL_NS = "http://schemas.xmlsoap.org/wsdl/"
private const val XSD_NS = "http://www.w3.org/2001/XMLSchema"
private const val SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/"
private const val SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope"

/** An element of a message: its name and namespace (null when unqualified), simple type or children. */
class XsdElement(val name: String, val ns: String?, val type: String?, val children: List<XsdElement>, val optional: Boolean, val enumeration: List<String>)

class WsdlOperation(val name: String, val soapAction: String, val path: String, val soap12: Boolean, val input: XsdElement?, val output: XsdElement?)

private val wsdlOperations = ConcurrentHashMap<String, WsdlOperation>()

/** The WSDL operation behind a SOAP scenario. */
fun wsdlOperationOf(scenario: Scenario): WsdlOperation? = wsdlOperations["${scenario.specification}#${scenario.soapActionUnescaped}"]

private fun Element.children(ns: String, local: String): List<Element> {
    val result = mutableListOf<Element>()
    var n: Node? = firstChild
    while (n != null) { if (n is Element && n.namespaceURI == ns && n.localName == local) result.add(n); n = n.nextSibling }
    return result
}

private fun Element.elementChildren(): List<Element> {
    val result = mutableListOf<Element>()
    var n: Node? = firstChild
    while (n != null) { if (n is Element) result.add(n); n = n.nextSibling }
    return result
}

private fun local(qName: String?) = qName?.substringAfter(':')

fun wsdlContractToFeature(file: File): Feature {
    val doc = runCatching { DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file) }
        .getOrElse { throw ContractException("Could not read WSDL ${file.path}: ${it.message}") }
    val root = doc.documentElement
    if (root.namespaceURI != WSDL_NS || root.localName != "definitions") throw ContractException("${file.path} is not a WSDL 1.1 document")
    val schemas = root.children(WSDL_NS, "types").flatMap { it.children(XSD_NS, "schema") }
    val elements = mutableMapOf<String, Pair<Element, Element>>()
    val types = mutableMapOf<String, Pair<Element, Element>>()
    schemas.forEach { s ->
        s.children(XSD_NS, "element").forEach { elements[it.getAttribute("name")] = it to s }
        (s.children(XSD_NS, "complexType") + s.children(XSD_NS, "simpleType")).forEach { types[it.getAttribute("name")] = it to s }
    }

    fun build(e: Element, schema: Element, topLevel: Boolean, depth: Int): XsdElement {
        if (e.hasAttribute("ref")) elements[local(e.getAttribute("ref"))]?.let { (g, s) -> return build(g, s, true, depth) }
        val qualified = topLevel || schema.getAttribute("elementFormDefault") == "qualified"
        val ns = schema.getAttribute("targetNamespace").takeIf { qualified && it.isNotEmpty() }
        val optional = e.getAttribute("minOccurs") == "0"
        var typeNode: Pair<Element, Element>? = e.children(XSD_NS, "complexType").firstOrNull()?.let { it to schema }
            ?: e.children(XSD_NS, "simpleType").firstOrNull()?.let { it to schema }
        var simple: String? = null
        if (typeNode == null) {
            val typeName = e.getAttribute("type")
            val prefix = typeName.substringBefore(':', "")
            if (e.lookupNamespaceURI(prefix.ifEmpty { null }) == XSD_NS || typeName.isEmpty()) simple = local(typeName)?.ifEmpty { "string" }
            else typeNode = types[local(typeName)]
        }
        var enumeration = emptyList<String>()
        val children = typeNode?.let { (t, s) ->
            if (t.localName == "simpleType") {
                val restriction = t.children(XSD_NS, "restriction").firstOrNull()
                simple = local(restriction?.getAttribute("base"))?.ifEmpty { null } ?: "string"
                enumeration = restriction?.children(XSD_NS, "enumeration")?.map { it.getAttribute("value") }.orEmpty()
                emptyList()
            } else if (depth > 8) emptyList()
            else listOf("sequence", "all", "choice").flatMap { t.children(XSD_NS, it) }.flatMap { it.children(XSD_NS, "element") }
                .map { build(it, s, false, depth + 1) }
        }.orEmpty()
        return XsdElement(e.getAttribute("name").ifEmpty { local(e.getAttribute("ref")) ?: "" }, ns, simple, children, optional, enumeration)
    }

    fun messageElement(message: String?): XsdElement? {
        val msg = root.children(WSDL_NS, "message").find { it.getAttribute("name") == local(message) } ?: return null
        val part = msg.children(WSDL_NS, "part").firstOrNull() ?: return null
        return elements[local(part.getAttribute("element"))]?.let { (e, s) -> build(e, s, true, 0) }
    }

    val portTypes = root.children(WSDL_NS, "portType").associateBy { it.getAttribute("name") }
    val addresses = root.children(WSDL_NS, "service").flatMap { it.children(WSDL_NS, "port") }.mapNotNull { port ->
        val address = port.elementChildren().find { it.localName == "address" }?.getAttribute("location") ?: return@mapNotNull null
        local(port.getAttribute("binding"))!! to (runCatching { URI(address).path }.getOrNull()?.ifEmpty { "/" } ?: "/")
    }.toMap()
    val operations = root.children(WSDL_NS, "binding").flatMap { binding ->
        val soap12 = binding.elementChildren().any { it.localName == "binding" && it.namespaceURI.contains("soap12") }
        val portType = portTypes[local(binding.getAttribute("type"))]
        val path = addresses[binding.getAttribute("name")] ?: return@flatMap emptyList()
        binding.children(WSDL_NS, "operation").map { op ->
            val name = op.getAttribute("name")
            val action = op.elementChildren().find { it.localName == "operation" }?.getAttribute("soapAction")?.ifEmpty { null } ?: name
            val abstract = portType?.children(WSDL_NS, "operation")?.find { it.getAttribute("name") == name }
            WsdlOperation(name, action, path, soap12,
                messageElement(abstract?.children(WSDL_NS, "input")?.firstOrNull()?.getAttribute("message")),
                messageElement(abstract?.children(WSDL_NS, "output")?.firstOrNull()?.getAttribute("message")))
        }
    }.distinctBy { it.soapAction }
    val spec = file.canonicalPath
    val scenarios = operations.map { op ->
        wsdlOperations["$spec#${op.soapAction}"] = op
        val contentType = if (op.soap12) "application/soap+xml" else "text/xml"
        Scenario(op.name, op.path, "POST", 200, contentType, contentType, soapActionUnescaped = op.soapAction, specification = spec)
    }
    return Feature(scenarios, root.getAttribute("name").ifEmpty { file.nameWithoutExtension }, file.path)
}

private fun sampleText(e: XsdElement): String = e.enumeration.firstOrNull() ?: when (e.type) {
    "int", "integer", "long", "short", "byte", "nonNegativeInteger", "positiveInteger", "unsignedInt", "unsignedLong" -> "1"
    "decimal", "double", "float" -> "1.5"
    "boolean" -> "true"
    "date" -> "2024-01-01"
    "dateTime" -> "2024-01-01T00:00:00Z"
    else -> e.name
}

private fun StringBuilder.appendElement(e: XsdElement, prefixes: MutableMap<String, String>, values: Map<String, String>) {
    val declared = e.ns == null || e.ns in prefixes
    val prefix = e.ns?.let { ns -> prefixes.getOrPut(ns) { "ns${prefixes.size + 1}" } }
    val tag = prefix?.let { "$it:${e.name}" } ?: e.name
    val declare = prefix?.takeUnless { declared }?.let { " xmlns:$it=\"${e.ns}\"" }.orEmpty()
    append("<$tag$declare>")
    if (e.children.isEmpty()) append((values[e.name] ?: sampleText(e)).replace("&", "&amp;").replace("<", "&lt;"))
    else e.children.forEach { appendElement(it, prefixes, values) }
    append("</$tag>")
}

private fun envelope(op: WsdlOperation, body: XsdElement?, values: Map<String, String> = emptyMap()): String = buildString {
    append("<soapenv:Envelope xmlns:soapenv=\"${if (op.soap12) SOAP12_ENV else SOAP11_ENV}\"><soapenv:Header/><soapenv:Body>")
    body?.let { appendElement(it, mutableMapOf(), values) }
    append("</soapenv:Body></soapenv:Envelope>")
}

private fun soapHeaders(op: WsdlOperation) =
    if (op.soap12) mapOf("Content-Type" to "application/soap+xml; charset=utf-8; action=\"${op.soapAction}\"")
    else mapOf("Content-Type" to "text/xml; charset=utf-8", "SOAPAction" to "\"${op.soapAction}\"")

/** A request envelope for the scenario's operation, with values built from the schema. */
fun soapRequest(scenario: Scenario): HttpRequest? = wsdlOperationOf(scenario)?.let { op ->
    HttpRequest("POST", op.path, soapHeaders(op), StringValue(envelope(op, op.input)))
}

private fun parseXml(text: String): Element? = runCatching {
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(text.byteInputStream()).documentElement
}.getOrNull()

private fun bodyOf(envelope: Element?): Element? = envelope?.elementChildren()?.find { it.localName == "Body" }

/** A response envelope for the operation; leaf values named like leaves of the request are echoed. */
fun soapResponse(scenario: Scenario, request: HttpRequest? = null): HttpResponse? = wsdlOperationOf(scenario)?.let { op ->
    val values = mutableMapOf<String, String>()
    fun collect(e: Element) { val c = e.elementChildren(); if (c.isEmpty()) values[e.localName] = e.textContent else c.forEach(::collect) }
    request?.body?.toStringLiteral()?.let(::parseXml)?.let(::bodyOf)?.let(::collect)
    HttpResponse(200, soapHeaders(op).filterKeys { it == "Content-Type" }, StringValue(envelope(op, op.output, values)))
}

/** The SOAP scenario an incoming request is for: by SOAPAction (header or SOAP 1.2 content type), else by body element. */
fun soapScenarioFor(feature: Feature, request: HttpRequest): Scenario? {
    val action = (request.headers.getCaseInsensitive("SOAPAction")?.value
        ?: request.contentType()?.let { Regex("action=\"?([^\";]+)").find(it)?.groupValues?.get(1) })?.trim()?.removeSurrounding("\"")
    val candidates = feature.scenarios.filter { it.soapActionUnescaped != null }
    if (!action.isNullOrBlank()) return candidates.find { it.soapActionUnescaped == action }
    val element = request.body.toStringLiteral().let(::parseXml)?.let(::bodyOf)?.elementChildren()?.firstOrNull()?.localName
    return candidates.find { wsdlOperationOf(it)?.input?.name == element }
}

/** Checks a response envelope: no Fault, the operation's output element, its required children and simple values. */
fun checkSoapResponse(scenario: Scenario, response: HttpResponse): Result {
    val op = wsdlOperationOf(scenario) ?: return Result.Failure("No WSDL operation for ${scenario.soapActionUnescaped}")
    val body = bodyOf(parseXml(response.body.toStringLiteral())) ?: return Result.Failure("The response is not a SOAP envelope")
    val first = body.elementChildren().firstOrNull()
    if (first?.localName == "Fault") return Result.Failure("SOAP Fault: " + first.textContent.trim())
    if (response.status != scenario.status) return Result.Failure("Expected status ${scenario.status}, actual ${response.status}")
    val expected = op.output ?: return Result.Success()
    val errors = mutableListOf<String>()
    fun check(e: XsdElement, actual: Element?, at: String) {
        if (actual == null) { if (!e.optional) errors.add("$at: missing element ${e.name}"); return }
        if (actual.localName != e.name || (e.ns != null && actual.namespaceURI != e.ns)) { errors.add("$at: expected element {${e.ns ?: ""}}${e.name}, actual {${actual.namespaceURI ?: ""}}${actual.localName}"); return }
        if (e.children.isEmpty()) {
            val text = actual.textContent.trim()
            val ok = when (sampleText(e).let { if (e.enumeration.isEmpty()) e.type else "enum" }) {
                "int", "integer", "long", "short", "byte", "nonNegativeInteger", "positiveInteger", "unsignedInt", "unsignedLong" -> text.toLongOrNull() != null
                "decimal", "double", "float" -> text.toDoubleOrNull() != null
                "boolean" -> text in setOf("true", "false", "1", "0")
                "enum" -> text in e.enumeration
                else -> true
            }
            if (!ok) errors.add("$at.${e.name}: '$text' is not a valid ${e.type}")
        } else {
            val kids = actual.elementChildren()
            e.children.forEach { c -> check(c, kids.find { it.localName == c.name }, "$at.${e.name}") }
        }
    }
    check(expected, first, "Body")
    return if (errors.isEmpty()) Result.Success() else Result.Failure(errors.joinToString("\n"), breadCrumb = "RESPONSE.BODY")
}
