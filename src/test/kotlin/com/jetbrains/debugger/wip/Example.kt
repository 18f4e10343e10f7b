/*
 * Starts headless Chromium with remote debugging, connects a ChromeDebugProcess and pauses it
 * inside a small script. main prints the first scope of the paused frame. The tests share one
 * browser and one pause to check evaluation, object ids, console printing and reading and setting
 * variables, and close the browser afterwards.
 */
package com.jetbrains.debugger.wip

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.WipEvaluateContext
import org.jetbrains.wip.WipValueManager
import org.jetbrains.wip.protocol.runtime.Evaluate
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Test

fun start(): ChromeDebugProcess {
  // Falls back to 9222 and stores it, so the property always names the port in use.
  val port = System.getProperty(CHROME_DEBUGGER_PORT_PROPERTY) ?: "9222".also { System.setProperty(CHROME_DEBUGGER_PORT_PROPERTY, it) }
  val command = "chromium --headless --no-sandbox --user-data-dir=${createTempDirectory()} --remote-debugging-port=$port"
  val process = ProcessBuilder(command.split(" ")).start()
  // Blocks until Chromium reports its DevTools endpoint on standard error, so the connection is
  // made only once it is listening; if the stream ends first, first throws.
  process.errorStream.bufferedReader().lineSequence().first { it.startsWith("DevTools listening") }
  return ChromeDebugProcess(ChromeLocalVmConnection(BaseProcessHandler(process, command)))
}

internal fun ChromeDebugProcess.pause(script: String) = vm.suspendContextManager.contextRef.run {
  // setTimeout lets this evaluation return at once; the timer then runs the script and stops at
  // debugger, and the Debugger.paused handler stores the context.
  vm.commandProcessor.send(Evaluate("setTimeout(function f() { $script; debugger })"))
  // Sleeps only while no context is stored, for up to about five seconds; a context left from an
  // earlier pause ends the wait at once.
  for (i in 1..100) get() ?: Thread.sleep(50)
  get()!!
}

fun main(args: Array<String>) {
  val process = start()
  // scopes[0][0] is the first scope of the top frame.
  val variables = process.pause(args.firstOrNull() ?: "let a = 1, b = {x: 2}").scopes[0][0].childrenManager.get().blockingGet()
  variables.forEach { println("${it.name} = ${it.value.valueString}") }
  runBlocking { process.connection.close() }
}

class ExampleTest {
  companion object {
    val process = start()
    // An awaited promise never settles while paused.
    val awaited = evaluate("await Promise.resolve(7)")
    /**
     * Runs after awaited, because companion properties initialize in order; g closes over n, so a
     * change to n made while paused can be read from outside.
     */
    internal val context = process.pause("let n = 1, o = {x: 2}; globalThis.g = () => n")
    internal val scope = context.scopes[0][0]

    fun evaluate(expression: String, vararg values: Pair<String, Any>) =
      WipEvaluateContext(WipValueManager(process.vm)).evaluate(expression, mapOf(*values), project = object : Project {}).blockingGet()

    @AfterClass @JvmStatic fun close() {
      runBlocking { process.connection.close() }
      // Waits up to 9 seconds for Chromium to exit after the connection closes.
      assertTrue(process.connection.processHandler.process.waitFor(9, SECONDS))
    }
  }

  private fun variables() = scope.childrenManager.get().blockingGet()

  @Test fun evaluates() {
    val o = evaluate("({x: 2})").value
    // {a: 1} + 1 is a block followed by +1, giving 1; a.x + b.x with both names bound to o gives 2
    // + 2 = 4.
    val results = listOf(awaited, evaluate("1 + 2"), evaluate("{a: 1}"), evaluate("{a: 1} + 1"), evaluate("a.x + b.x", "a" to o, "b" to o))
    assertEquals(listOf("7", "3", "Object", "1", "4"), results.map { it.value.valueString })
    assertTrue(evaluate("nothing").wasThrown)
    assertTrue(WipEvaluateContext(WipValueManager(process.vm)).apply { releaseObjects() }.evaluate("1").future.isCancelled)
  }

  @Test fun marksObjects() {
    val provider = ChromeDebugProcessValueMarkerProvider(process)
    assertNotNull(provider.getRefId(evaluate("({})").value))
    assertNull(provider.getRefId(object : Value { override val valueString = "" }))
  }

  @Test(timeout = 9000) fun printsConsoleMessage() {
    val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
    evaluate("console.log('hi', 1)")
    while (!printed.toString().contains("hi 1")) Thread.sleep(50)
  }

  @Test fun scopeLoadsVariables() {
    assertEquals(ScopeType.LOCAL, scope.type)
    assertNull("WASM".valueOfOrNull<ScopeType>())
    assertEquals(listOf("n", "o"), variables().map { it.name })
  }

  @Test fun scopeReadsVariable() = assertEquals("Object", scope.evaluateGet(variables()[1], context.evaluateContext).blockingGet()!!.valueString)

  @Test fun scopeSetsVariable() {
    scope.setValue(variables()[0], "{y: 3}", context.evaluateContext).blockingGet()
    assertEquals("3", evaluate("g().y").value.valueString)
    // Sets n from a value, then checks it both through the closure and through a freshly loaded
    // variable list.
    scope.setValue(variables()[0], evaluate("5").value, context.evaluateContext).blockingGet()
    assertEquals(listOf("5", "5"), listOf(evaluate("g()").value.valueString, variables()[0].value.valueString))
  }
}
