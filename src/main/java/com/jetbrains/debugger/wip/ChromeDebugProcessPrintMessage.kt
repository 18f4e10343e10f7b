package com.jetbrains.debugger.wip

import org.jetbrains.wip.WipVm

internal suspend fun printMessage(
  process: ChromeDebugProcess,
  vm: WipVm,
  messageData: Any,
  messageFactory: (Any) -> Any,
) {
  // messageFactory is not called here; it is passed on as the resolver.
  process.consolePrinter.submitMessage(
    vm = vm,
    messageData = messageData,
    messageDataResolver = messageFactory,
  )
}
