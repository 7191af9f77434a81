/*
 * Checks whether edited OpenAPI text stays backward compatible with the file it edits. The edited
 * text is written to a temp file in the same folder, both files must pass as OpenAPI, and both are
 * loaded as features and compared. Source locations in failures that point at the temp file are
 * rewritten to the original's canonical path. Issues from failing records are grouped and
 * summarised with scenario chips, and every record is counted as wip, passed or failed.
 */
package io.ralraro.studio.internal.core.studio.compatibility

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.OpenApiBackwardCompatibilityCheckRecord
import io.ralraro.core.OpenApiBackwardCompatibilityChecker
import io.ralraro.core.Issue
import io.ralraro.core.Result
import io.ralraro.core.SourceLocation
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.dto.IssueChip
import io.ralraro.studio.internal.core.studio.dto.IssueWithExtras
import io.ralraro.studio.internal.core.studio.dto.OpenApiBackwardCompatibilityResponse
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File
import java.util.UUID

/**
 * Holds one issue that stands for a group of duplicate issues, plus the distinct scenario names
 * from that group.
 */
private data class IssueSummary(
    val representative: Issue,
    val scenarioNames: List<String>,
) {
    /**
     * A chip is added only when there are scenario names: two names give the label "2 scenarios
     * affected" and the items "1. A" and "2. B". With no names, the chip list is empty.
     */
    fun toIssueWithExtras(): IssueWithExtras = IssueWithExtras(
        issue = representative,
        chips = scenarioNames.takeIf { it.isNotEmpty() }?.let { names ->
            listOf(
                IssueChip(
                    label = "${names.size} scenario${if (names.size == 1) "" else "s"} affected",
                    items = names.mapIndexed { i, n -> "${i + 1}. $n" },
                ),
            )
        }.orEmpty(),
    )
}

class BackwardCompatibilityChecker(private val registry: SessionFileWatcher) {
    /**
     * Here file is the original on disk and contents is the edited text, which is compared through
     * a temp copy.
     */
    fun checkCompatibility(file: File, contents: String): OpenApiBackwardCompatibilityResponse {
        return withTempFile(contents, file) { validateAndCheck(file, it) }
    }

    private fun <T> withTempFile(contents: String, file: File, block: (File) -> T): T {
        // The temp file is created in the original's folder with a random name and always gets a
        // .yaml suffix, whatever the original's suffix is.
        return File.createTempFile(UUID.randomUUID().toString(), ".yaml", file.parentFile).let { tempFile ->
            try {
                // The temp file is passed to the watcher before it is written and again in
                // finally, before it is deleted. The file is deleted even when block throws.
                registry.recordEvent(tempFile)
                tempFile.writeText(contents)
                // block receives the canonical file, and replacePath compares against this exact
                // File, so only locations that use the same path form are remapped.
                block(tempFile.canonicalFile)
            } finally {
                registry.recordEvent(tempFile)
                tempFile.delete()
            }
        }
    }

    private fun validateAndCheck(file: File, edited: File): OpenApiBackwardCompatibilityResponse {
        // The original is checked first, so if both files are invalid, only the original's message
        // is reported.
        requireOpenApi(file, "File contents are not a valid OpenAPI specification")
        requireOpenApi(edited, "Edited contents are not a valid OpenAPI specification")
        return runCompatibilityCheck(edited, file)
    }

    private fun runCompatibilityCheck(edited: File, original: File): OpenApiBackwardCompatibilityResponse {
        val originalFeature = OpenApiSpecification.fromFile(original.path, true).toFeature()
        val editedFeature = OpenApiSpecification.fromFile(edited.path, true).toFeature()

        val records = OpenApiBackwardCompatibilityChecker(originalFeature, editedFeature).run()
            .remapAll(edited, original)

        val failures = records.filterFailures()
        return records.buildResponse(failures.collectIssues())
    }

    private fun requireOpenApi(file: File, message: String) {
        if (file.requireSpecType() != SpecType.OPENAPI) throw ContractException(message, file.path)
    }

    private fun OpenApiBackwardCompatibilityCheckRecord.remap(edited: File, original: File): OpenApiBackwardCompatibilityCheckRecord {
        // Records that are not failures are returned unchanged.
        val failure = compatResult as? Result.Failure ?: return this
        return copy(
            compatResult = failure.remapSourceLocations(edited, original, isWip),
        )
    }

    private fun List<OpenApiBackwardCompatibilityCheckRecord>.remapAll(edited: File, original: File): List<OpenApiBackwardCompatibilityCheckRecord> =
        map { it.remap(edited, original) }

    // Points source locations in the temp file back at the original file; WIP failures are marked partial.
    fun Result.Failure.remapSourceLocations(edited: File, original: File, isWip: Boolean): Result.Failure {
        val canonicalPath = original.canonicalPath
        // markPartial keeps an existing partial flag and sets it when the record is WIP.
        return mapSourceLocations { replacePath(edited, canonicalPath, it) }
            .transformRecursive { markPartial(isWip, it) }
    }

    private fun List<OpenApiBackwardCompatibilityCheckRecord>.filterFailures(): List<OpenApiBackwardCompatibilityCheckRecord> =
        filter { it.compatResult is Result.Failure }

    private fun OpenApiBackwardCompatibilityCheckRecord.issuesOf(): List<IssueWithScenario> =
        (compatResult as? Result.Failure)?.toIssues()?.map { IssueWithScenario(it, name) } ?: emptyList()

    private fun List<OpenApiBackwardCompatibilityCheckRecord>.collectIssues(): List<IssueWithScenario> =
        flatMap { it.issuesOf() }

    // Issues with the same rule ids, breadcrumb and last source location are reported once.
    private fun keyOf(issue: Issue): Triple<List<String>, String, SourceLocation?> =
        Triple(issue.ruleViolations.map { it.id }, issue.breadCrumb, issue.sourceLocations.lastOrNull())

    private fun List<IssueWithScenario>.groupIssues(): Map<Triple<List<String>, String, SourceLocation?>, List<IssueWithScenario>> =
        groupBy { keyOf(it.issue) }

    private fun Map<Triple<List<String>, String, SourceLocation?>, List<IssueWithScenario>>.buildIssueSummaries(): List<IssueWithExtras> =
        values.map { group: List<IssueWithScenario> ->
            IssueSummary(group.first().issue, group.mapNotNull { it.scenarioName }.distinct()).toIssueWithExtras()
        }

    fun List<OpenApiBackwardCompatibilityCheckRecord>.buildResponse(
        issues: List<IssueWithScenario>,
    ): OpenApiBackwardCompatibilityResponse = summarize(this, issues.groupIssues().buildIssueSummaries())

    private fun summarize(records: List<OpenApiBackwardCompatibilityCheckRecord>, extras: List<IssueWithExtras>): OpenApiBackwardCompatibilityResponse {
        // Every record is counted, not only failures, and ignoreFailure is checked first. For
        // example, an ignored failing record, a success and a plain failure count as wip 1, passed
        // 1, failed 1.
        return records.fold(OpenApiBackwardCompatibilityResponse()) { response, rec ->
            when {
                rec.compatResult.scenario?.ignoreFailure == true -> response.incrementWip()
                rec.compatResult.isSuccess -> response.incrementPassed()
                else -> response.incrementFailed()
            }
        }.copy(issues = extras)
    }

    /**
     * A path is replaced only when File(path) equals the temp file; every other path is kept.
     */
    private fun replacePath(file: File, canonicalPath: String, path: String) =
        if (File(path) == file) canonicalPath else path

    /**
     * Once a failure is partial it stays partial; isWip can add the flag but never clears it.
     */
    private fun markPartial(isWip: Boolean, failure: Result.Failure): Result.Failure =
        failure.copy(isPartial = isWip || failure.isPartial)
}
