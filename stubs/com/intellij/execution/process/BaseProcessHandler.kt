// Stand-in for the IDE's handler of a started process.
package com.intellij.execution.process

class BaseProcessHandler<T : Process>(val process: T, val commandLine: String) { fun destroyProcess() = process.destroy() }
