// Stand-in for the IDE's JavaScript parser: text in braces is an object literal.
package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.openapi.project.Project

class JSExpression(val elementType: Any)

/**
 * Only the outer braces are checked here; the IDE parses the text.
 */
object JSChangeUtil {
  fun tryCreateExpressionFromText(project: Project, text: String, dialect: Any, ignoreErrors: Boolean) =
    text.trim().takeIf { it.startsWith("{") && it.endsWith("}") }?.let { JSExpression(JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) }
}
