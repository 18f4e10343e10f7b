/*
 * Connects to a locally running Chrome through its debugging HTTP endpoint and drives the chosen
 * page over a WipVm session. Call open before close, because close reads the lateinit vm that open
 * assigns. Closing navigates the page to a blank URL with a bounded wait, then destroys the
 * process.
 */
package com.jetbrains.debugger.wip

import com.google.gson.JsonParser
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.concurrency.awaitPromise
import com.intellij.openapi.diagnostic.logger

import java.net.URL

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.TimeoutCancellationException

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls
import org.jetbrains.concurrency.isMessageError
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.Navigate
import org.jetbrains.wip.protocol.WipRequest

@ApiStatus.Internal
const val CHROME_DEBUGGER_PORT_PROPERTY: String = "js.chrome.debugger.port"

class ChromeLocalVmConnection<H : BaseProcessHandler<*>>(val processHandler: H) {
  private lateinit var vm: WipVm

  fun open(onStart: (WipVm) -> Unit): WipVm {
    // The /json/list endpoint returns a JSON array describing the debuggable targets on the port
    // named by the system property.
    val targets = URL("http://localhost:${System.getProperty(CHROME_DEBUGGER_PORT_PROPERTY)}/json/list").readText()
    // Only the first target of type "page" is used; first throws if there is none.
    val page = JsonParser.parseString(targets).asJsonArray.map { it.asJsonObject }.first { it["type"].asString == "page" }
    vm = WipVm(WipCommandProcessor(page["webSocketDebuggerUrl"].asString))
    // onStart runs before the domains are enabled, so handlers it registers are attached before
    // Runtime and Debugger start sending events.
    onStart(vm)
    for (domain in listOf("Runtime", "Debugger")) vm.commandProcessor.send(WipRequest("$domain.enable", Unit::class.java))
    return vm
  }

  suspend fun close() {
    // A failed or slow navigation is logged, not thrown, so the process is still destroyed.
    vm.commandProcessor.sendCloseRequest(Navigate(EMPTY_PAGE_URL), "Cannot open $EMPTY_PAGE_URL")
    processHandler.destroyProcess()
  }
}

/**
 * TimeoutCancellationException is caught before Exception because it is also an Exception. Message
 * errors are logged, and all other errors are rethrown.
 */
private suspend fun WipCommandProcessor.sendCloseRequest(request: WipRequest<Unit>, errorMessage: @NonNls String) {
  try {
    send(request).awaitPromise(SESSION_SHUTDOWN_REQUEST_TIMEOUT)
  }
  catch (e: TimeoutCancellationException) {
    LOG.warn("Request timeout " + request.methodName, e)
  }
  catch (e: Exception) {
    if (!e.isMessageError()) {
      throw e
    }
    LOG.warn(errorMessage, e)
  }
}

@ApiStatus.Internal
inline fun <reified T : Enum<T>> String?.valueOfOrNull(): T? {
  return this?.let {
    try {
      enumValueOf<T>(it)
    }
    catch (_: IllegalArgumentException) {
      null
    }
  }
}

@ApiStatus.Internal
fun BaseProcessHandler<*>.isMacOsOpenCommand(): Boolean = commandLine.startsWith(ExecUtil.getOpenCommandPath())

@ApiStatus.Internal
fun BaseProcessHandler<*>.isWindowsShellCommand(): Boolean = commandLine.startsWith(ExecUtil.getWindowsShellName())

private const val EMPTY_PAGE_URL = "about:blank"
private val LOG = logger<ChromeLocalVmConnection<*>>()
/**
 * How long to wait for a response to a request sent while shutting down the session.
 */
private val SESSION_SHUTDOWN_REQUEST_TIMEOUT = 5.seconds
