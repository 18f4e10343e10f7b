package com.jetbrains.debugger.wip

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.concurrency.awaitPromise
import com.intellij.openapi.diagnostic.logger

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.TimeoutCancellationException

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.ApiStatus.Internal
import org.jetbrains.annotations.NonNls
import org.jetbrains.concurrency.isMessageError
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.protocol.WipRequest

@ApiStatus.Internal
const val CHROME_DEBUGGER_PORT_PROPERTY: String = "js.chrome.debugger.port"

/**
 * Waits at most SESSION_SHUTDOWN_REQUEST_TIMEOUT; a timeout or a message error is only logged, and
 * any other exception propagates.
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

@Internal
fun BaseProcessHandler<*>.isMacOsOpenCommand(): Boolean = commandLine.startsWith(ExecUtil.getOpenCommandPath())

@Internal
fun BaseProcessHandler<*>.isWindowsShellCommand(): Boolean = commandLine.startsWith(ExecUtil.getWindowsShellName())

private const val EMPTY_PAGE_URL = "about:blank"
private val LOG = logger<ChromeLocalVmConnection<*>>()
/**
 * How long to wait for a response to a request sent while shutting down the session.
 */
private val SESSION_SHUTDOWN_REQUEST_TIMEOUT = 5.seconds
