/*
 * Turns the static capabilities held in a ServerCapabilitiesStore into named feature checks,
 * grouped by LSP area. Each entry is either a yes/no ServerFeature or a ServerFeatureWithValue
 * that also returns the server's options, built from a lambda by the private helpers at the bottom
 * or by TextSyncFeature. Callers pass the store, an optional file and an optional languageId, but
 * none of the checks here read the file or languageId, so results depend only on
 * staticCapabilities. Many capability fields are Either<Boolean, Options>; the recurring rule is
 * that an options object means supported, a boolean only when true, and null means unsupported.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingRegistrationOptions
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions

/**
 * Every value is built once when the object initialises and captures nothing but its lambda, so
 * the same instance answers for any store passed in.
 */
object ServerFeatures {

    object TextSync {

        /**
         * These two are mutually exclusive because TextSyncFeature tests for equality: a server
         * announcing Full makes incremental false, and kind None makes both false.
         */
        val incrementalTextDocumentSync: ServerFeature = TextSyncFeature(TextDocumentSyncKind.Incremental)
        val fullTextDocumentSync: ServerFeature = TextSyncFeature(TextDocumentSyncKind.Full)

        val sendOpenClose: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.textDocumentSync?.let {
                // textDocumentSync is Either<TextDocumentSyncKind, TextDocumentSyncOptions>. A
                // bare kind implies open/close unless it is None; the options form needs openClose
                // explicitly true, so {change: Full} with no openClose gives false.
                if (it.isLeft) it.left != TextDocumentSyncKind.None else it.right.openClose == true
            } == true
        }

        /**
         * willSave exists only on the options form; a bare kind yields null and so false.
         */
        val willSaveDocument: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.textDocumentSync?.right?.willSave == true
        }

        val didSave: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.textDocumentSync?.let {
                // A bare kind other than None counts as save support. In the options form, save is
                // Either<Boolean, SaveOptions>: a SaveOptions object counts even with includeText
                // false, a boolean only when true.
                if (it.isLeft) it.left != TextDocumentSyncKind.None
                else it.right.save?.let { save -> save.isRight || save.left == true } == true
            } == true
        }

        /**
         * True only when save is given as a SaveOptions object with includeText true; a plain
         * boolean save, or a bare sync kind, gives false.
         */
        val didSaveDocumentIncludeText: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.textDocumentSync?.right?.save?.right?.includeText == true
        }

        val willSaveWaitUntilTextDocument: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.textDocumentSync?.right?.willSaveWaitUntil == true
        }
    }


    object TextDocument {

        /**
         * Right keeps the server's codeActionKinds; Left true yields options with no kinds, still
         * non-null and so available; Left false or a missing provider gives null, which makes the
         * feature unavailable.
         */
        val codeAction: ServerFeatureWithValue<CodeActionRegistrationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.codeActionProvider?.let {
                when {
                    it.isRight -> CodeActionRegistrationOptions(it.right.codeActionKinds)
                    it.left == true -> CodeActionRegistrationOptions()
                    else -> null
                }
            }
        }
        /**
         * resolveProvider exists only on the options form, so a boolean codeActionProvider always
         * gives false here.
         */
        val codeActionResolve: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.codeActionProvider?.right?.resolveProvider == true
        }


        /**
         * Any non-null provider counts; there is no boolean form to check.
         */
        val codeLens: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.codeLensProvider != null
        }


        val completion: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.completionProvider != null
        }

        val completionResolveItem: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.completionProvider?.resolveProvider == true
        }

        /**
         * Trigger characters arrive as strings and only the first char of each is kept, with null
         * and empty strings dropped: [".", "::", ""] becomes {'.', ':'}. An empty list gives an
         * empty set, which is non-null, so the feature still reports available.
         */
        val completionTriggerCharacters: ServerFeatureWithValue<Set<Char>> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.completionProvider?.triggerCharacters
                ?.mapNotNull { it?.firstOrNull() }
                ?.toSet()
        }


        val documentHighlight: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.documentHighlightProvider?.let { it.isRight || it.left == true } == true
        }

        val documentSymbol: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.documentSymbolProvider?.let { it.isRight || it.left == true } == true
        }

        val documentColor: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.colorProvider?.let { it.isRight || it.left == true } == true
        }

        val documentLink: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.documentLinkProvider != null
        }


        /**
         * Wraps the single static diagnostic registration in a one-element list.
         * Workspace.diagnostic reads the same provider but also requires isWorkspaceDiagnostics to
         * be true.
         */
        val diagnostic: ServerFeatureWithValue<List<DiagnosticRegistrationOptions>> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.diagnosticProvider?.let { listOf(it) }
        }


        val folding: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.foldingRangeProvider?.let { it.isRight || it.left == true } == true
        }


        val formatting: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.documentFormattingProvider?.let { it.isRight || it.left == true } == true
        }

        val rangeFormatting: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.documentRangeFormattingProvider?.let { it.isRight || it.left == true } == true
        }

        /**
         * Any provider present makes this available; first and extra trigger characters are copied
         * into new registration options.
         */
        val onTypeFormatting: ServerFeatureWithValue<DocumentOnTypeFormattingRegistrationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.documentOnTypeFormattingProvider?.let {
                DocumentOnTypeFormattingRegistrationOptions(it.firstTriggerCharacter, it.moreTriggerCharacter)
            }
        }

        val hover: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.hoverProvider?.let { it.isRight || it.left == true } == true
        }

        val implementation: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.implementationProvider?.let { it.isRight || it.left == true } == true
        }

        val inlayHint: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.inlayHintProvider?.let { it.isRight || it.left == true } == true
        }

        val inlayHintResolve: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.inlayHintProvider?.right?.resolveProvider == true
        }

        val references: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.referencesProvider?.let { it.isRight || it.left == true } == true
        }

        val selectionRange: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.selectionRangeProvider?.let { it.isRight || it.left == true } == true
        }

        val signatureHelp: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.signatureHelpProvider != null
        }


        val goToDefinition: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.definitionProvider?.let { it.isRight || it.left == true } == true
        }


        val typeHierarchyPrepare: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.typeHierarchyProvider?.let { it.isRight || it.left == true } == true
        }

        val callHierarchyPrepare: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.callHierarchyProvider?.let { it.isRight || it.left == true } == true
        }

        val semanticTokens: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.semanticTokensProvider != null
        }

        val semanticTokensLegend: ServerFeatureWithValue<SemanticTokensLegend> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.semanticTokensProvider?.legend
        }

        /**
         * range and full are each Either<Boolean, ...>, so they follow the usual rule
         * independently of each other.
         */
        val semanticTokensRange: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.semanticTokensProvider?.range?.let { it.isRight || it.left == true } == true
        }

        val semanticTokensFull: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.semanticTokensProvider?.full?.let { it.isRight || it.left == true } == true
        }

        /**
         * Delta needs full to be an options object with delta true; full given as plain true gives
         * false.
         */
        val semanticTokensDelta: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.semanticTokensProvider?.full?.right?.delta == true
        }

        val typeDefinition: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.typeDefinitionProvider?.let { it.isRight || it.left == true } == true
        }

        val rename: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.renameProvider?.let { it.isRight || it.left == true } == true
        }

        /**
         * Only a RenameOptions object with prepareProvider true enables this; renameProvider given
         * as plain true enables rename but not prepareRename.
         */
        val prepareRename: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.renameProvider?.right?.prepareProvider == true
        }

        val linkedEditingRange: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.linkedEditingRangeProvider?.let { it.isRight || it.left == true } == true
        }
    }

    object Workspace {

        val diagnostic: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.diagnosticProvider?.isWorkspaceDiagnostics == true
        }

        val executeCommand: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.executeCommandProvider != null
        }

        /**
         * A provider with an empty commands list still gives a non-null list, so this and
         * executeCommand both report available.
         */
        val executeCommandSupportedNames: ServerFeatureWithValue<List<String>> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.executeCommandProvider?.commands
        }


        // Watched files are only announced by dynamic registration, never in the static capabilities
        val didChangeWatchedFiles: ServerFeatureWithValue<List<FileSystemWatcher>> = featureWithResult { _, _, _ -> null }


        val workspaceFolders: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.workspaceFolders?.supported == true
        }

        val didChangeWorkspaceFolders: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.workspaceFolders?.changeNotifications?.let {
                // changeNotifications is Either<String, Boolean>: the boolean must be true, while
                // any non-null string counts as support, since the LSP spec lets a server give a
                // registration id there instead.
                if (it.isRight) it.right == true else it.left != null
            } == true
        }

        val workspaceSymbol: ServerFeature = feature { capabilities, _, _ ->
            capabilities.staticCapabilities.workspaceSymbolProvider?.let { it.isRight || it.left == true } == true
        }


        /**
         * Each file-operation value is the server's filter options, returned as is; their mere
         * presence makes the feature available and matching files against the filters is left to
         * the caller.
         */
        val willCreateFiles: ServerFeatureWithValue<FileOperationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.fileOperations?.willCreate
        }

        val didCreateFiles: ServerFeatureWithValue<FileOperationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.fileOperations?.didCreate
        }


        val willDeleteFiles: ServerFeatureWithValue<FileOperationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.fileOperations?.willDelete
        }

        val didDeleteFiles: ServerFeatureWithValue<FileOperationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.fileOperations?.didDelete
        }


        val willRenameFiles: ServerFeatureWithValue<FileOperationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.fileOperations?.willRename
        }

        val didRenameFiles: ServerFeatureWithValue<FileOperationOptions> = featureWithResult { capabilities, _, _ ->
            capabilities.staticCapabilities.workspace?.fileOperations?.didRename
        }
    }


    // Helper functions

    private fun feature(
        isAvailableCondition: (ServerCapabilitiesStore, VirtualFile?, String?) -> Boolean
    ): ServerFeature = object : ServerFeature {
        // Availability is exactly the wrapped condition; no caching, so each call re-reads the
        // store.
        override fun isAvailable(
            capabilities: ServerCapabilitiesStore,
            file: VirtualFile?,
            languageId: String?
        ): Boolean = isAvailableCondition(capabilities, file, languageId)
    }

    /**
     * T is bound to Any so that null is free to mean not available, letting one lambda serve both
     * methods.
     */
    private fun <T : Any> featureWithResult(
        extractValue: (ServerCapabilitiesStore, VirtualFile?, String?) -> T?
    ): ServerFeatureWithValue<T> = object : ServerFeatureWithValue<T> {
        // isAvailable and getValue each invoke extractValue, so a caller using both runs the
        // lambda twice; the lambdas here only read the store, so both calls see the same answer
        // for an unchanged store.
        override fun isAvailable(
            capabilities: ServerCapabilitiesStore,
            file: VirtualFile?,
            languageId: String?
        ): Boolean = extractValue(capabilities, file, languageId) != null

        // Returns null whenever isAvailable would be false.
        override fun getValue(
            capabilities: ServerCapabilitiesStore,
            file: VirtualFile?,
            languageId: String?
        ): T? = extractValue(capabilities, file, languageId)
    }


    /**
     * supported is the one sync kind this instance accepts; comparison is exact equality, not an
     * ordering of kinds.
     */
    private class TextSyncFeature(
        val supported: TextDocumentSyncKind
    ) : ServerFeature {

        /**
         * get() returns whichever side of the Either is set. A bare kind is compared directly, an
         * options object by its change field; options with no change give null, which never equals
         * supported, and a missing textDocumentSync falls to else and yields false.
         */
        override fun isAvailable(
            capabilities: ServerCapabilitiesStore,
            file: VirtualFile?,
            languageId: String?
        ): Boolean = when (val textDocumentSync = capabilities.staticCapabilities.textDocumentSync?.get()) {
            is TextDocumentSyncKind -> textDocumentSync == supported
            is TextDocumentSyncOptions -> textDocumentSync.change == supported
            else -> false
        }
    }
}
