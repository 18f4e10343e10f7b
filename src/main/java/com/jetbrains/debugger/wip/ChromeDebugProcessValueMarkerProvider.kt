/*
 * Marker provider for a ChromeDebugProcess whose reference id comes only from SerializableValue
 * instances; any other Value yields null.
 */
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.V8ValueMarkerProvider

import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.SerializableValue

class ChromeDebugProcessValueMarkerProvider(chromeDebugProcess: ChromeDebugProcess)
  : V8ValueMarkerProvider(chromeDebugProcess) {
  override fun getRefId(value: Value): String? = if (value is SerializableValue) value.refId else null
}
