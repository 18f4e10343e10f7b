// Stand-in for the IDE's logger: warnings go to standard error.
package com.intellij.openapi.diagnostic

class Logger { fun warn(message: String, e: Throwable) = System.err.println("$message: $e") }

fun <T> logger() = Logger()
