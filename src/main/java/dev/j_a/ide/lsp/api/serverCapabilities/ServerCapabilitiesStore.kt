package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/**
 * Holds the capabilities a language server announced in its initialize result.
 */
class ServerCapabilitiesStore(val staticCapabilities: ServerCapabilities)
