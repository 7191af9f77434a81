/*
 * Rules that each map an HTTP request and response to a traffic kind, or return null to leave the
 * decision to a later rule. Two rules parse a Content-Type header, one from the response and one
 * from the request, and test it as document, then API, then asset. One rule marks POST, PUT, PATCH
 * and DELETE requests that carry a body as API. One rule looks at path segments and file
 * extensions. The shared type tests, and the lists they read, live on the interface.
 */
package io.ralraro.studio.internal.core.studio.spec

import io.ktor.http.ContentType
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.value.emptyString
import io.ralraro.studio.internal.core.studio.dto.TrafficKind

internal sealed interface TrafficRule {
    data object ResponseContentTypeRule : TrafficRule {
        override fun classify(request: HttpRequest, response: HttpResponse): TrafficKind? {
            val raw = response.contentType() ?: return null
            // An unparseable header gives null rather than an error, so the next rule decides.
            val type = try { ContentType.parse(raw) } catch (e: Exception) { return null }
            // Example: application/vnd.api+json; charset=utf-8 is API because of its +json suffix.
            return when {
                isDocumentContentType(type) -> TrafficKind.DOCUMENT
                isApiContentType(type) -> TrafficKind.API
                isAssetContentType(type) -> TrafficKind.ASSET
                else -> null
            }
        }
    }

    data object RequestContentTypeRule : TrafficRule {
        override fun classify(request: HttpRequest, response: HttpResponse): TrafficKind? {
            val raw = request.contentType() ?: return null
            val type = try { ContentType.parse(raw) } catch (e: Exception) { return null }
            return when {
                isDocumentContentType(type) -> TrafficKind.DOCUMENT
                isApiContentType(type) -> TrafficKind.API
                isAssetContentType(type) -> TrafficKind.ASSET
                else -> null
            }
        }
    }

    data object MutatingRequestRule : TrafficRule {
        override fun classify(request: HttpRequest, response: HttpResponse): TrafficKind? {
            // A request counts as having a body unless it is NoBodyValue or the shared empty string instance
            return if (request.method.orEmpty().uppercase() in RuleLists.mutatingMethods && request.body !is NoBodyValue && request.body !== emptyString) {
                TrafficKind.API
            } else null
        }
    }

    data object AssetPathRule : TrafficRule {
        override fun classify(request: HttpRequest, response: HttpResponse): TrafficKind? {
            // Example: /static//app.js gives [static, app.js]; empty segments from leading or
            // doubled slashes are dropped.
            val segments = request.path.orEmpty().split("/").filter(String::isNotEmpty)
            // Directory names are checked before extensions, so /assets/index.html is ASSET, not
            // DOCUMENT. Directory matches are exact and case-sensitive, while extension matches
            // ignore case.
            return when {
                segments.any { it in RuleLists.assetDirectories } -> TrafficKind.ASSET
                segments.lastOrNull()?.let { basename -> RuleLists.documentExtensions.any { basename.endsWith(".$it", ignoreCase = true) } } == true -> TrafficKind.DOCUMENT
                segments.lastOrNull()?.let { basename -> RuleLists.assetExtensions.any { basename.endsWith(".$it", ignoreCase = true) } } == true -> TrafficKind.ASSET
                else -> null
            }
        }
    }

    /**
     * Bare json or xml subtypes count only under application, so text/xml is not API while
     * application/xml is.
     */
    fun isApiContentType(contentType: ContentType): Boolean =
        contentType.contentSubtype.endsWith("+json") ||
            contentType.contentSubtype.endsWith("+xml") ||
            (contentType.contentType == "application" && contentType.contentSubtype in RuleLists.structuredSubtypes)

    /**
     * Covers media types, CSS and JavaScript, font types including application/font-* and
     * application/x-font-*, and WebAssembly.
     */
    fun isAssetContentType(contentType: ContentType): Boolean =
        contentType.contentType in listOf("image", "video", "audio") ||
            contentType.match(ContentType.Text.CSS) ||
            contentType.match(ContentType.Application.JavaScript) ||
            contentType.match(ContentType.Text.JavaScript) ||
            contentType.contentType == "font" ||
            (contentType.contentType == "application" && (contentType.contentSubtype.startsWith("font-") || contentType.contentSubtype.startsWith("x-font-"))) ||
            contentType.match(ContentType.Application.Wasm)

    fun isDocumentContentType(contentType: ContentType): Boolean =
        contentType.match(ContentType.Text.Html) ||
            (contentType.contentType == "application" && contentType.contentSubtype == "xhtml+xml")

    /**
     * Returns a kind when this rule decides, or null to pass to the next rule in
     * TrafficClassifier's order.
     */
    fun classify(request: HttpRequest, response: HttpResponse): TrafficKind?

    companion object {
        private object RuleLists {
            /**
             * These are compared against the upper-cased request method.
             */
            val mutatingMethods = listOf("POST", "PUT", "PATCH", "DELETE")
            val structuredSubtypes = listOf("json", "xml")
            val assetDirectories = listOf("static", "assets", "public", "dist", "images", "img", "css", "js", "fonts")
            val documentExtensions = listOf("html", "htm", "xhtml")
            val assetExtensions = listOf("js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "woff", "woff2", "ttf", "eot", "ico", "mp4", "webm", "ogg", "mp3", "wav")
        }
    }
}
