/*
 * Represents a debugger scope whose variables live on a remote scope object, read with
 * GetProperties and written with SetVariableValue. The children manager loads the object's own,
 * internal and private properties, then overlays any value given earlier through setValue, so that
 * value survives a reload. setValue sends the change, records it, forces it onto the variable and
 * clears the caches, which reloads the current suspend context's frames. The scope also serializes
 * as a reference to its remote object id.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.DeclarativeScope
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.ValueModifierUtil
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.debugger.ScopeValue
import org.jetbrains.wip.protocol.debugger.SetVariableValue
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.GetProperties

internal class WipDeclarativeScope(
  scopeData: ScopeValue,
  private val scopeIndex: Int,
  type: ScopeType,
  valueManager: WipValueManager,
  private val callFrameId: String?,
) : DeclarativeScope<WipValueManager>(type, scopeData.`object`().className), ValueModifier, SerializableValue {
  /**
   * Construction throws if the scope object has no objectId; this id drives both property loading
   * and serialization.
   */
  private val objectId: String = scopeData.`object`().objectId!!

  // values assigned through setValue, re-applied to freshly loaded variables
  private val forcedVariables = mutableMapOf<String, Value>()

  override val childrenManager = object : VariablesHost<WipValueManager>(valueManager) {
    override fun load(): Promise<MutableList<Variable>> {
      return valueManager.commandProcessor.send(GetProperties(objectId, ownProperties = true, generatePreview = true))
        .then { result ->
          updateCacheStamp()
          val variables = ArrayList<Variable>()
          variables.addAll(result.result.map { valueManager.createProperty(it, this@WipDeclarativeScope) })
          // Internal properties are created without this scope as their owner, unlike own and
          // private properties.
          result.internalProperties?.let { variables.addAll(it.map { valueManager.createProperty(it) }) }
          result.privateProperties?.let { variables.addAll(it.map { valueManager.createProperty(it, this@WipDeclarativeScope) }) }
          // Example: after setValue sets x to 5, a reload that reports x as 3 still shows 5.
          variables.forEach {
            if (forcedVariables.containsKey(it.name)) {
              it.setValue(forcedVariables[it.name])
            }
          }
          variables
        }
    }

    override fun clearCaches(): Promise<*> {
      super.clearCaches()
      // When not suspended there are no frames to reload, so a null promise is returned.
      return valueManager.vm.suspendContextManager.contextRef.get()?.reloadFrames() ?: Promises.nullPromise()
    }
  }

  override fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<Promise<*>> {
    return childrenManager.valueManager.commandProcessor
      .send(SetVariableValue(scopeIndex, variable.name, newValue.createCallArgument(), callFrameId!!)).then {
        if (variable is VariableImpl) {
          forcedVariables[variable.name] = newValue
          variable.forceValue(newValue)
        }
        // The outer promise resolves to this cache-clearing promise, hence the nested
        // Promise<Promise<*>> type.
        childrenManager.clearCaches()
      }
  }

  override fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext): Promise<Any?> {
    return ValueModifierUtil.setValue(variable, wrapObjectExpression(newValue), evaluateContext, this)
  }

  override fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext): Promise<Value?> {
    return ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "this")
  }

  override fun getRefId() = objectId

  /**
   * Passes the scope to the debuggee as a reference to the remote object, not as a copied value.
   */
  override fun createCallArgumentParam() = CallArgument(objectId = objectId)
}
