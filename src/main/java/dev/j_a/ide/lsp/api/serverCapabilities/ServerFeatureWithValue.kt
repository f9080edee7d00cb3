package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A feature that also carries the server's options for it. A null value means "not supported".
 */
interface ServerFeatureWithValue<T : Any> : ServerFeature {
    /**
     * The tests require isAvailable to be true exactly when this is non-null.
     */
    fun getValue(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): T?
}
