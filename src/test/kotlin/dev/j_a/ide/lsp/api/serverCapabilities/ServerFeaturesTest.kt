/*
 * Checks the feature objects of ServerFeatures against server capabilities parsed from small JSON
 * snippets, the way a language server would send them in its initialize result. Each test builds a
 * ServerCapabilitiesStore through the store helper and then asks features whether they are
 * available, through on, or what value they carry, through valueOn. Every valueOn call also
 * asserts that availability matches a non-null value, so each value check tests both methods. All
 * queries pass a null file and a null language id, so only the static capabilities decide the
 * answers.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.TextDocument
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.TextSync
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.Workspace
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerFeaturesTest {

    /**
     * The lsp4j message handler's Gson has the adapters that read a capability given either as a
     * plain boolean or number or as an options object into the Either fields of
     * ServerCapabilities.
     */
    private val gson = MessageJsonHandler(emptyMap()).gson

    /**
     * Keys that are left out of the JSON stay null in the parsed capabilities, so each snippet
     * only needs the capabilities under test.
     */
    private fun store(json: String) = ServerCapabilitiesStore(gson.fromJson(json, ServerCapabilities::class.java))

    private fun ServerFeature.on(store: ServerCapabilitiesStore) = isAvailable(store, null, null)

    /** Reads the value and checks that isAvailable agrees with it. */
    private fun <T : Any> ServerFeatureWithValue<T>.valueOn(store: ServerCapabilitiesStore): T? =
        getValue(store, null, null).also { assertEquals(it != null, isAvailable(store, null, null)) }

    @Test
    fun syncKind() {
        // In the LSP sync kind numbers, 2 is Incremental, so only the incremental feature should
        // answer true.
        val bare = store("""{"textDocumentSync": 2}""")
        assertTrue(TextSync.incrementalTextDocumentSync.on(bare))
        assertFalse(TextSync.fullTextDocumentSync.on(bare))
        // Inside an options object the kind moves to the change field, and 1 is Full.
        val options = store("""{"textDocumentSync": {"change": 1}}""")
        assertTrue(TextSync.fullTextDocumentSync.on(options))
        assertFalse(TextSync.incrementalTextDocumentSync.on(options))
    }

    /** The answers of the five sync notification features, in the order they are declared. */
    private fun notifications(json: String) = store(json).let { store ->
        listOf(TextSync.sendOpenClose, TextSync.willSaveDocument, TextSync.didSave, TextSync.didSaveDocumentIncludeText,
            TextSync.willSaveWaitUntilTextDocument).map { it.on(store) }
    }

    @Test
    fun syncNotifications() {
        // A save options object with includeText turns on both didSave and
        // didSaveDocumentIncludeText; willSave stays false because only willSaveWaitUntil is set.
        assertEquals(listOf(true, false, true, true, true), notifications("""{"textDocumentSync": {"openClose": true,
            "willSaveWaitUntil": true, "save": {"includeText": true}}}"""))
        // A bare Full kind is expected to imply open/close and save notifications, but no
        // includeText and no will-save requests.
        assertEquals(listOf(true, false, true, false, false), notifications("""{"textDocumentSync": 1}"""))
    }

    @Test
    fun syncBranches() {
        // Kind 0 is None, so every sync notification is expected to be off.
        assertEquals(listOf(false, false, false, false, false), notifications("""{"textDocumentSync": 0}"""))
        val none = store("""{"textDocumentSync": 0}""")
        assertFalse(TextSync.incrementalTextDocumentSync.on(none) || TextSync.fullTextDocumentSync.on(none))

        // No change and no openClose; a plain true save, unlike a save-options object, has no includeText.
        val json = """{"textDocumentSync": {"willSave": true, "save": true}}"""
        // Expected result: openClose false, willSave true, didSave true, includeText false,
        // waitUntil false.
        assertEquals(listOf(false, true, true, false, false), notifications(json))
        // An empty save object still turns on didSave, but includeText is absent and so counts as
        // false.
        assertEquals(listOf(false, false, true, false, false), notifications("""{"textDocumentSync": {"save": {}}}"""))
        val options = store(json)
        // Without a change field, the options object selects neither sync kind.
        assertFalse(TextSync.incrementalTextDocumentSync.on(options) || TextSync.fullTextDocumentSync.on(options))
    }

    @Test
    fun codeActions() {
        val options = store("""{"codeActionProvider": {"codeActionKinds": ["quickfix"], "resolveProvider": true}}""")
        // With an options object, the value carries the listed kinds, and resolveProvider turns on
        // codeActionResolve.
        assertEquals(listOf("quickfix"), TextDocument.codeAction.valueOn(options)?.codeActionKinds)
        assertTrue(TextDocument.codeActionResolve.on(options))

        val bare = store("""{"codeActionProvider": true}""")
        // A plain true still yields a value, so the non-null assertion holds, but that value
        // carries no kinds.
        assertNull(TextDocument.codeAction.valueOn(bare)!!.codeActionKinds)
        assertFalse(TextDocument.codeActionResolve.on(bare))
        // A plain false yields a null value, and valueOn also checks that the feature is then
        // unavailable.
        assertNull(TextDocument.codeAction.valueOn(store("""{"codeActionProvider": false}""")))
    }

    @Test
    fun completion() {
        val store = store("""{"completionProvider": {"triggerCharacters": [".", "", "::"], "resolveProvider": true}}""")
        assertTrue(TextDocument.completion.on(store))
        assertTrue(TextDocument.completionResolveItem.on(store))
        // From the list ".", "" and "::", the expected set is just '.' and ':'; the empty string
        // adds no character.
        assertEquals(setOf('.', ':'), TextDocument.completionTriggerCharacters.valueOn(store))
    }

    @Test
    fun semanticTokens() {
        val legend = """"legend": {"tokenTypes": ["keyword"], "tokenModifiers": []}"""
        // full given as an object with delta true is expected to turn on both the full and the
        // delta features.
        val store = store("""{"semanticTokensProvider": {$legend, "range": true, "full": {"delta": true}}}""")
        listOf(TextDocument.semanticTokens, TextDocument.semanticTokensRange, TextDocument.semanticTokensFull,
            TextDocument.semanticTokensDelta).forEach { assertTrue(it.on(store)) }
        assertEquals(listOf("keyword"), TextDocument.semanticTokensLegend.valueOn(store)?.tokenTypes)

        // full given as a plain true turns on full requests but not deltas, and no range field
        // means no range requests.
        val fullOnly = store("""{"semanticTokensProvider": {$legend, "full": true}}""")
        assertTrue(TextDocument.semanticTokensFull.on(fullOnly))
        assertFalse(TextDocument.semanticTokensDelta.on(fullOnly))
        assertFalse(TextDocument.semanticTokensRange.on(fullOnly))
        val rangeOnly = store("""{"semanticTokensProvider": {$legend, "range": true}}""")
        assertTrue(TextDocument.semanticTokensRange.on(rangeOnly))
        assertFalse(TextDocument.semanticTokensFull.on(rangeOnly))
    }

    @Test
    fun documentProvidersAnswerForTheirOwnCapability() {
        val providers = mapOf(
            """"hoverProvider": true""" to listOf(TextDocument.hover),
            """"definitionProvider": {}""" to listOf(TextDocument.goToDefinition),
            """"typeDefinitionProvider": true""" to listOf(TextDocument.typeDefinition),
            """"implementationProvider": {}""" to listOf(TextDocument.implementation),
            """"referencesProvider": true""" to listOf(TextDocument.references),
            """"documentHighlightProvider": {}""" to listOf(TextDocument.documentHighlight),
            """"documentSymbolProvider": true""" to listOf(TextDocument.documentSymbol),
            """"colorProvider": {}""" to listOf(TextDocument.documentColor),
            """"foldingRangeProvider": true""" to listOf(TextDocument.folding),
            """"documentFormattingProvider": {}""" to listOf(TextDocument.formatting),
            """"documentRangeFormattingProvider": true""" to listOf(TextDocument.rangeFormatting),
            """"selectionRangeProvider": {}""" to listOf(TextDocument.selectionRange),
            """"linkedEditingRangeProvider": true""" to listOf(TextDocument.linkedEditingRange),
            """"typeHierarchyProvider": {}""" to listOf(TextDocument.typeHierarchyPrepare),
            """"callHierarchyProvider": true""" to listOf(TextDocument.callHierarchyPrepare),
            """"inlayHintProvider": {"resolveProvider": true}""" to listOf(TextDocument.inlayHint, TextDocument.inlayHintResolve),
            """"renameProvider": {"prepareProvider": true}""" to listOf(TextDocument.rename, TextDocument.prepareRename),
            """"codeLensProvider": {}""" to listOf(TextDocument.codeLens),
            """"documentLinkProvider": {}""" to listOf(TextDocument.documentLink),
            """"signatureHelpProvider": {}""" to listOf(TextDocument.signatureHelp),
        )
        // Each entry is loaded on its own, and then every feature in the table is asked; only the
        // features listed under that entry may be available.
        for ((capability, _) in providers) {
            val store = store("{$capability}")
            for ((other, features) in providers) {
                // The message names the pair under test, so a failure shows which feature answered
                // true for another capability.
                features.forEach { assertEquals(other == capability, it.on(store), "$other under $capability") }
            }
        }
    }

    @Test
    fun documentFeaturesWithValues() {
        val store = store("""{"documentOnTypeFormattingProvider": {"firstTriggerCharacter": "}", "moreTriggerCharacter": [";", "\n"]},
            "diagnosticProvider": {"interFileDependencies": true, "workspaceDiagnostics": false}}""")
        val onType = TextDocument.onTypeFormatting.valueOn(store)!!
        assertEquals("}", onType.firstTriggerCharacter)
        assertEquals(listOf(";", "\n"), onType.moreTriggerCharacter)
        // The diagnostic value is a collection, and this snippet should give exactly one entry.
        assertEquals(true, TextDocument.diagnostic.valueOn(store)?.single()?.isInterFileDependencies)
        // A diagnostic provider whose workspace diagnostics are flagged false.
        assertFalse(Workspace.diagnostic.on(store))
    }

    @Test
    fun workspaceCommandsAndDiagnostics() {
        val store = store("""{"diagnosticProvider": {"interFileDependencies": false, "workspaceDiagnostics": true},
            "executeCommandProvider": {"commands": ["a.run"]}}""")
        assertTrue(Workspace.diagnostic.on(store))
        assertTrue(Workspace.executeCommand.on(store))
        assertEquals(listOf("a.run"), Workspace.executeCommandSupportedNames.valueOn(store))
    }

    @Test
    fun workspaceFoldersAndSymbols() {
        val store = store("""{"workspace": {"workspaceFolders": {"supported": true, "changeNotifications": "folders"}},
            "workspaceSymbolProvider": true}""")
        assertTrue(Workspace.workspaceFolders.on(store))
        assertTrue(Workspace.didChangeWorkspaceFolders.on(store))
        assertTrue(Workspace.workspaceSymbol.on(store))

        // changeNotifications false turns off the change notification even though folders are
        // supported; no workspaceSymbolProvider is given here.
        val off = store("""{"workspace": {"workspaceFolders": {"supported": true, "changeNotifications": false}}}""")
        assertTrue(Workspace.workspaceFolders.on(off))
        assertFalse(Workspace.didChangeWorkspaceFolders.on(off))
        assertFalse(Workspace.workspaceSymbol.on(off))
        assertFalse(Workspace.workspaceFolders.on(store("""{"workspace": {"workspaceFolders": {"supported": false}}}""")))
    }

    @Test
    fun fileOperations() {
        val features = mapOf(
            "willCreate" to Workspace.willCreateFiles, "didCreate" to Workspace.didCreateFiles,
            "willDelete" to Workspace.willDeleteFiles, "didDelete" to Workspace.didDeleteFiles,
            "willRename" to Workspace.willRenameFiles, "didRename" to Workspace.didRenameFiles,
        )
        // Each operation gets a glob equal to its own key, so the check below would catch a
        // feature that reads another operation's entry.
        val entries = features.keys.joinToString { """"$it": {"filters": [{"pattern": {"glob": "$it"}}]}""" }
        val store = store("""{"workspace": {"fileOperations": {$entries}}}""")
        features.forEach { (name, feature) -> assertEquals(name, feature.valueOn(store)?.filters?.single()?.pattern?.glob) }
        // Watched-file changes are not part of fileOperations, so a store that sets only
        // fileOperations gives no value for them.
        assertNull(Workspace.didChangeWatchedFiles.valueOn(store))

        val empty = store("""{"workspace": {"fileOperations": {}}}""")
        // An empty fileOperations object leaves every file operation feature without a value and
        // unavailable.
        features.values.forEach { assertNull(it.valueOn(empty)) }
    }
}
