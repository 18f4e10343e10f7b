/*
 * Connects to a local Chrome VM and prints the page's console calls: the arguments of each
 * Runtime.consoleAPICalled event become values whose strings are joined with spaces, so
 * console.log('hi', 1) is printed as "hi 1".
 */
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.ConsolePrinter
import kotlinx.coroutines.runBlocking
import org.jetbrains.wip.WipValue
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.gson
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class ChromeDebugProcess(val connection: ChromeLocalVmConnection<*>) {
  val consolePrinter = ConsolePrinter()
  /**
   * Runs after consolePrinter is assigned, because properties initialize top to bottom and open is
   * already handed this object.
   */
  val vm = connection.open(ChromeDebugProcessOnStartFunction(this))

  internal fun registerVmPrintEvents(vm: WipVm) = vm.commandProcessor.on("Runtime.consoleAPICalled") {
    val args = gson.fromJson(it["args"], Array<RemoteObjectValue>::class.java)
    // runBlocking holds the socket's listener thread until printMessage returns, so later protocol
    // messages wait behind the print.
    runBlocking { printMessage(this@ChromeDebugProcess, vm, args) { args.joinToString(" ") { arg -> WipValue(arg).valueString } } }
  }
}
