/*
 * Base for protocol commands: methodName and resultType are transient, so Gson serializes only a
 * subclass's own fields as the command's params.
 */
package org.jetbrains.wip.protocol

import org.jetbrains.jsonProtocol.Request

open class WipRequest<RESULT>(@Transient override val methodName: String, @Transient val resultType: Class<RESULT>) : Request<RESULT>

class Navigate(val url: String) : WipRequest<Unit>("Page.navigate", Unit::class.java)
