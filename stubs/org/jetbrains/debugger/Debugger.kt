// Stand-ins for the IDE's debugger model.
package org.jetbrains.debugger

import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.values.Value

enum class ScopeType { GLOBAL, LOCAL, CLOSURE, BLOCK, SCRIPT, WITH, CATCH, EVAL, MODULE, UNKNOWN }

class EvaluateResult(val value: Value, val wasThrown: Boolean)

open class ValueManager {
  var cacheStamp = 0
  fun clearCaches() = cacheStamp++
}

/**
 * The valueModifier argument is ignored in this stub and never stored, whereas the IDE's
 * VariableImpl keeps it and exposes it as the variable's valueModifier.
 */
class VariableImpl(private val name: String, private var value: Value?, valueModifier: ValueModifier?) : Variable {
  override fun getName() = name
  override fun getValue() = value
  override fun setValue(value: Value?) = forceValue(value)
  fun forceValue(value: Value?) { this.value = value }
}

abstract class VariablesHost<VM : ValueManager>(val valueManager: VM) {
  private var promise: Promise<MutableList<Variable>>? = null
  private var cacheStamp = -1
  abstract fun load(): Promise<MutableList<Variable>>
  fun updateCacheStamp() { cacheStamp = valueManager.cacheStamp }
  fun get() = promise?.takeIf { cacheStamp == valueManager.cacheStamp } ?: load().also { promise = it }
  open fun clearCaches(): Promise<*> = Promises.nullPromise().also { promise = null }
}

abstract class DeclarativeScope<VM : ValueManager>(val type: ScopeType, description: String?) {
  abstract val childrenManager: VariablesHost<VM>
}

interface EvaluateContext {
  fun evaluate(expression: String, additionalContext: Map<String, Any>? = null, enableBreak: Boolean = false, project: Project? = null): Promise<EvaluateResult>
}

abstract class EvaluateContextBase<VM : ValueManager>(val valueManager: VM) : EvaluateContext {
  fun refreshOnDone(promise: Promise<*>) = promise.future.whenComplete { _, _ -> valueManager.clearCaches() }
  abstract fun releaseObjects()
}

interface ValueModifier {
  fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<Promise<*>>
  fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext): Promise<Any?>
  fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext): Promise<Value?>
}

object ValueModifierUtil {
  fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext, modifier: ValueModifier): Promise<Any?> =
    evaluateContext.evaluate(newValue).thenAsync {
      if (it.wasThrown) throw RuntimeException(it.value.valueString)
      modifier.setValue(variable, it.value, evaluateContext)
    }.then { it }

  fun evaluateGet(variable: Variable, host: Any, evaluateContext: EvaluateContext, selfName: String): Promise<Value?> =
    evaluateContext.evaluate("$selfName.${variable.name}", mapOf(selfName to host)).then { it.value }
}
