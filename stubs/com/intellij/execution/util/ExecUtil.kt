// Stand-in for the IDE's command line helpers.
package com.intellij.execution.util

object ExecUtil {
  fun getOpenCommandPath() = "/usr/bin/open"
  fun getWindowsShellName() = "cmd"
}
