/*
 * Tracks the latest pause: each Debugger.paused event replaces the stored context with one built
 * from that event's call frames. evaluate runs an expression with named values bound to it,
 * through Runtime.callFunctionOn.
 */
package org.jetbrains.wip

import com.jetbrains.debugger.wip.valueOfOrNull
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.ScopeType
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.runtime.CallFunctionOn

internal class WipSuspendContextManager(vm: WipVm) {
  val contextRef = AtomicReference<WipSuspendContext?>()
  val evaluateHack get() = this

  init {
    vm.commandProcessor.on("Debugger.paused") { contextRef.set(WipSuspendContext(vm, gson.fromJson(it["callFrames"], Array<CallFrameValue>::class.java))) }
  }

  fun evaluate(expression: String, additionalContext: Map<String, Any>, valueManager: WipValueManager, evaluateContext: WipEvaluateContextBase<*>): Promise<EvaluateResult> {
    val values = additionalContext.values.map { it as SerializableValue }
    // Keys become parameters, matched by position to the values. For a and b, "a.x + b.x" becomes
    // function(a, b) {return a.x + b.x;}, called on the first value with every value as an
    // argument. This needs at least one value, and the first one needs an object id.
    val function = "function(${additionalContext.keys.joinToString()}) {return $expression;}"
    return valueManager.commandProcessor.send(CallFunctionOn(function, values[0].refId, values.map { it.createCallArgumentParam() }))
      .then { EvaluateResult(valueManager.createValue(it.result()), it.exceptionDetails != null) }
  }
}

internal class WipSuspendContext(vm: WipVm, callFrames: Array<CallFrameValue>) {
  val valueManager = WipValueManager(vm)
  val evaluateContext = WipEvaluateContext(valueManager)
  /**
   * One list per frame; a scope's index is kept as its scope number, and a type with no ScopeType
   * constant, such as wasm, falls back to UNKNOWN.
   */
  val scopes = callFrames.map { frame ->
    frame.scopeChain.mapIndexed { index, scope ->
      WipDeclarativeScope(scope, index, scope.type.uppercase().valueOfOrNull<ScopeType>() ?: ScopeType.UNKNOWN, valueManager, frame.callFrameId)
    }
  }

  /**
   * Bumping the cache stamp makes variable hosts reload; the promise returned is already complete.
   */
  fun reloadFrames() = Promises.nullPromise().also { valueManager.clearCaches() }
}
