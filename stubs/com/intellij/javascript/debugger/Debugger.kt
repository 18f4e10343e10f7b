// Stand-ins for the IDE's value markers and console.
package com.intellij.javascript.debugger

import org.jetbrains.debugger.values.Value

abstract class V8ValueMarkerProvider(debugProcess: Any) {
  abstract fun getRefId(value: Value): String?
}

class ConsolePrinter {
  suspend fun submitMessage(vm: Any, messageData: Any, messageDataResolver: (Any) -> Any) = println(messageDataResolver(messageData))
}
