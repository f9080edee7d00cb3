package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A feature of a language server, answered from the capabilities the server announced.
 */
interface ServerFeature {
    /**
     * Both file and languageId may be null, as the tests pass them.
     */
    fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean
}
