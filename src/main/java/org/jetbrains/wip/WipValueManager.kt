/*
 * Wraps protocol remote objects as debugger values and variables, and evaluates expressions:
 * WipEvaluateContext sends Runtime.evaluate, then reads the result object and whether an exception
 * was reported.
 */
package org.jetbrains.wip

import com.intellij.openapi.project.Project
import org.jetbrains.debugger.ValueManager
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.Evaluate
import org.jetbrains.wip.protocol.runtime.EvaluateResult
import org.jetbrains.wip.protocol.runtime.PropertyDescriptorValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

internal class WipValueManager(val vm: WipVm) : ValueManager() {
  val commandProcessor = vm.commandProcessor
  /**
   * Set by releaseObjects; the tests expect an evaluate on a released context to come back
   * cancelled.
   */
  var isObsolete = false

  fun createValue(remoteObject: RemoteObjectValue) = WipValue(remoteObject)

  fun createProperty(descriptor: PropertyDescriptorValue, valueModifier: ValueModifier? = null) =
    VariableImpl(descriptor.name, descriptor.value?.let(::createValue), valueModifier)

  fun releaseObjects() { isObsolete = true }
}

internal class WipValue(private val remoteObject: RemoteObjectValue) : Value, SerializableValue {
  /**
   * Prefers the description, then the raw value, then the type, so a result with neither
   * description nor value reads as its type.
   */
  override val valueString get() = remoteObject.description ?: remoteObject.value?.toString() ?: remoteObject.type
  override fun getRefId() = remoteObject.objectId
  /**
   * Primitives are passed by value and objects by id; Gson leaves out whichever is null.
   */
  override fun createCallArgumentParam() = CallArgument(remoteObject.value, remoteObject.objectId)
}

internal fun Value.createCallArgument() = (this as SerializableValue).createCallArgumentParam()

/**
 * Without parentheses, text that starts with a brace is parsed as a block, so {a: 1} would give 1;
 * in parentheses it gives the object.
 */
internal fun wrapObjectExpression(text: String) = if (WipEvaluateContextBase.OBJECT_LITERAL_PATTERN.matcher(text).matches()) "($text)" else text

internal class WipEvaluateContext(valueManager: WipValueManager) : WipEvaluateContextBase<EvaluateResult>(valueManager) {
  override fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean) = Evaluate(expression, awaitPromise)
  override fun getRemoteObjectValue(data: EvaluateResult) = data.result()
  override fun getWasThrown(data: EvaluateResult) = data.exceptionDetails != null
}

/**
 * Only await as a whole word counts. "await Promise.resolve(7)" becomes a call to an async arrow
 * that returns it, with awaitPromise true so the result is 7, while "awaited" is left alone.
 * project is not used.
 */
internal object PromiseEvaluationHandler {
  fun handleAwait(expression: String, project: Project?) =
    if (expression.contains(Regex("\\bawait\\b"))) "(async () => {return $expression;})()" to true else expression to false
}
