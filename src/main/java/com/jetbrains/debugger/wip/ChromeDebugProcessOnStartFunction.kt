/*
 * Callback that registers the wrapped ChromeDebugProcess's print events on each WipVm passed in.
 */
package com.jetbrains.debugger.wip

import org.jetbrains.wip.WipVm

internal class ChromeDebugProcessOnStartFunction(
  private val receiver: ChromeDebugProcess
) : (WipVm) -> Unit {
  override fun invoke(vm: WipVm) {
    receiver.registerVmPrintEvents(vm)
  }
}
