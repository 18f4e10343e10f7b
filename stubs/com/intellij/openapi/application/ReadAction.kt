// Stand-in for the IDE's read lock: the action runs at once.
package com.intellij.openapi.application

object ReadAction { fun <E : Throwable> run(action: () -> Unit) = action() }
