// Stand-in for the IDE's JavaScript language support.
package com.intellij.lang.javascript

object JSStubElementTypes { val OBJECT_LITERAL_EXPRESSION = Any() }

object JavaScriptSupportLoader { val ECMA_SCRIPT_6 = Any() }
