/*
 * Evaluates expressions in the debuggee, with subclasses supplying the request type and how to
 * read its response. evaluate returns a cancelled promise once the value manager is obsolete. It
 * then rewrites the expression for await or for a bare object literal. With extra context it calls
 * a function on a single serializable "this" or hands off to evaluateHack. Otherwise it sends the
 * subclass request, refreshes when that completes, and turns the response into an EvaluateResult.
 */
package org.jetbrains.wip

import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project

import java.util.regex.Pattern

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.EvaluateContextBase
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.runtime.CallFunctionOn
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

internal abstract class WipEvaluateContextBase<DATA : Any>(valueManager: WipValueManager) : EvaluateContextBase<WipValueManager>(valueManager) {
  override fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean, project: Project?): Promise<EvaluateResult> {
    if (valueManager.isObsolete) {
      return Promises.cancelledPromise()
    }

    // When the expression is wrapped in async, the flag later becomes awaitPromise in
    // createRequest.
    val (processedExpression, wrappedInAsync) = PromiseEvaluationHandler.handleAwait(expression, project)

    // Object-literal wrapping is applied only to expressions that were not wrapped in async.
    val evaluatedExpression = if (wrappedInAsync) processedExpression else wrapObjectLiteral(expression, project)

    if (!additionalContext.isNullOrEmpty()) {
      // Only a map whose single key is "this" takes this path; for example, {"this": scope, "x":
      // v} goes to evaluateHack.
      val thisObject = if (additionalContext.size == 1) additionalContext["this"] else null
      return when {
        thisObject is SerializableValue -> {
          // Sends the unrewritten expression, and marks the result as thrown when exceptionDetails
          // is present.
          valueManager.commandProcessor
            .send(CallFunctionOn("function() {return $expression;}", thisObject.getRefId()!!))
            .then { result ->
              EvaluateResult(valueManager.createValue(result.result()), result.exceptionDetails != null)
            }
        }

        else -> {
          valueManager
            .vm
            .suspendContextManager
            .evaluateHack
            .evaluate(expression, additionalContext, valueManager, this)
        }
      }
    }

    val request = createRequest(evaluatedExpression, valueManager, wrappedInAsync)
    val result = valueManager.commandProcessor.send(request)

    refreshOnDone(result)

    return result.then { processResponse(it, valueManager) }
  }

  private fun wrapObjectLiteral(expression: String, project: Project?): String {
    // The regex is a cheap filter for text that starts with "{" and ends with "}"; without DOTALL,
    // "." does not match newlines, so multi-line text is not wrapped.
    if (project == null || !OBJECT_LITERAL_PATTERN.matcher(expression).matches()) {
      return expression
    }

    var result = expression

    // Building PSI requires a read action. Only a confirmed object literal is parenthesized, so
    // "{a: 1}" becomes "({a: 1})" instead of being parsed as a block.
    ReadAction.run<RuntimeException> {
      val psi = JSChangeUtil.tryCreateExpressionFromText(project, expression, JavaScriptSupportLoader.ECMA_SCRIPT_6, false)
      if (psi?.elementType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) {
        result = "($expression)"
      }
    }

    return result
  }

  fun processResponse(data: DATA, valueManager: WipValueManager): EvaluateResult {
    return EvaluateResult(valueManager.createValue(getRemoteObjectValue(data)), getWasThrown(data))
  }

  /**
   * Clears the cached values before releasing the remote objects.
   */
  override fun releaseObjects() {
    valueManager.clearCaches()
    valueManager.releaseObjects()
  }

  abstract fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): Request<DATA>

  protected abstract fun getRemoteObjectValue(data: DATA): RemoteObjectValue

  protected abstract fun getWasThrown(data: DATA): Boolean

  companion object {
    val OBJECT_LITERAL_PATTERN: Pattern = Pattern.compile("^\\s*\\{.*}\\s*$")
  }
}
