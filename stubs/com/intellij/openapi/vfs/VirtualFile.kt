// Stand-in for the IntelliJ Platform's VirtualFile, so that the library compiles and runs outside
// the IDE. The IDE brings the real class, and the packaged jar leaves this one out.
package com.intellij.openapi.vfs

/**
 * No members, unlike the platform's VirtualFile.
 */
abstract class VirtualFile
