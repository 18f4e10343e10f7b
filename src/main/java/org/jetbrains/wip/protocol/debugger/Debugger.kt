/*
 * Shapes that Gson fills from Debugger.paused call frames, plus the command that sets a variable
 * in one scope of a frame.
 */
package org.jetbrains.wip.protocol.debugger

import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class ScopeValue(val type: String, private val `object`: RemoteObjectValue) { fun `object`() = `object` }

class CallFrameValue(val callFrameId: String, val scopeChain: List<ScopeValue>)

/**
 * scopeNumber is the scope's position in the frame's scopeChain.
 */
class SetVariableValue(val scopeNumber: Int, val variableName: String, val newValue: CallArgument, val callFrameId: String) : WipRequest<Unit>("Debugger.setVariableValue", Unit::class.java)
