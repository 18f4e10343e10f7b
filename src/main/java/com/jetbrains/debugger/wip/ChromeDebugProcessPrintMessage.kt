/*
 * Forwards a message and its resolver for a given VM to the process's console printer, suspending
 * until submission returns.
 */
package com.jetbrains.debugger.wip

import org.jetbrains.wip.WipVm

internal suspend fun printMessage(
  process: ChromeDebugProcess,
  vm: WipVm,
  messageData: Any,
  messageDataResolver: (Any) -> Any,
) {
  process.consolePrinter.submitMessage(
    vm = vm,
    messageData = messageData,
    messageDataResolver = messageDataResolver,
  )
}
