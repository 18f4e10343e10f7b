/*
 * Runtime domain payloads and commands mapped to and from JSON by Gson; each command names its
 * method and the class its result is parsed into.
 */
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.wip.protocol.WipRequest

/**
 * Gson fills value, typed Any?, with a Double for any JSON number.
 */
class RemoteObjectValue(val type: String, val value: Any?, val className: String?, val description: String?, val objectId: String?)

class CallArgument(val value: Any? = null, val objectId: String?)

class PropertyDescriptorValue(val name: String, val value: RemoteObjectValue?)

class GetPropertiesResult(val result: List<PropertyDescriptorValue>, val internalProperties: List<PropertyDescriptorValue>?, val privateProperties: List<PropertyDescriptorValue>?)

class GetProperties(val objectId: String, val ownProperties: Boolean, val generatePreview: Boolean) : WipRequest<GetPropertiesResult>("Runtime.getProperties", GetPropertiesResult::class.java)

/**
 * Any non-null exceptionDetails means the expression threw.
 */
class EvaluateResult(private val result: RemoteObjectValue, val exceptionDetails: Any?) { fun result() = result }

class Evaluate(val expression: String, val awaitPromise: Boolean = false) : WipRequest<EvaluateResult>("Runtime.evaluate", EvaluateResult::class.java)

/**
 * objectId is the this of the call; null arguments are left out of the JSON.
 */
class CallFunctionOn(val functionDeclaration: String, val objectId: String, val arguments: List<CallArgument>? = null) : WipRequest<EvaluateResult>("Runtime.callFunctionOn", EvaluateResult::class.java)
