package dev.j_a.ide.lsp.example

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatureWithValue
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import java.io.File

/**
 * Prints, for the capabilities object of a server's initialize result, one line per feature:
 * group and name, whether it is available, and the value of a feature that has one.
 */
fun main(args: Array<String>) {
    // singleOrNull fails on zero or several arguments alike, so anything but exactly one path
    // prints the usage.
    val path = args.singleOrNull() ?: error("Usage: PrintServerFeatures <capabilities.json>")
    // lsp4j's Gson carries the adapters for LSP union fields, so a bare number or true parses as
    // well as an options object.
    val gson = MessageJsonHandler(emptyMap()).gson
    val store = ServerCapabilitiesStore(gson.fromJson(File(path).readText(), ServerCapabilities::class.java))

    for (group in listOf(ServerFeatures.TextSync, ServerFeatures.TextDocument, ServerFeatures.Workspace)) {
        // Only fields typed as a feature are read, in whatever order declaredFields returns, which
        // the JVM does not fix.
        for (field in group.javaClass.declaredFields.filter { ServerFeature::class.java.isAssignableFrom(it.type) }) {
            // Kotlin keeps property values in private backing fields.
            field.isAccessible = true
            val feature = field.get(group) as ServerFeature
            val available = if (feature.isAvailable(store, null, null)) "available" else "unavailable"
            val value = (feature as? ServerFeatureWithValue<*>)?.let { " " + gson.toJson(it.getValue(store, null, null)) } ?: ""
            println("${group.javaClass.simpleName}.${field.name}: $available$value")
        }
    }
}
