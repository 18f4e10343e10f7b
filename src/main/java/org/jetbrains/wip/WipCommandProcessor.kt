/*
 * Speaks the DevTools protocol over one WebSocket. send gives each command a new id, stores a
 * reply handler under that id and writes the command as JSON. onText joins message fragments, then
 * passes a reply to the handler for its id, which is removed so it runs once, and passes an event
 * to the single handler that on set for its method.
 */
package org.jetbrains.wip

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.MessageError
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.WipRequest

internal val gson = Gson()

class WipCommandProcessor(url: String) : WebSocket.Listener {
  private val lastId = AtomicInteger()
  private val answerHandlers = ConcurrentHashMap<Int, (JsonObject) -> Unit>()
  private val eventHandlers = ConcurrentHashMap<String, (JsonObject) -> Unit>()
  private val text = StringBuilder()
  // Declared last, so the maps and buffer exist before buildAsync starts calling this listener;
  // join blocks until the socket has opened.
  private val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(url), this).join()

  fun <RESULT> send(request: Request<RESULT>): Promise<RESULT> {
    val id = lastId.incrementAndGet()
    val resultType = (request as WipRequest<RESULT>).resultType
    val promise = Promise<RESULT>()
    // Stored before sending so that an early reply still finds it; an error reply fails the
    // promise with its message, and a Unit result skips parsing the reply's result.
    answerHandlers[id] = {
      val error = it["error"]
      if (error != null) promise.future.completeExceptionally(MessageError(error.asJsonObject["message"].asString))
      else promise.future.complete(if (resultType == Unit::class.java) Unit as RESULT else gson.fromJson(it["result"], resultType))
    }
    // Locked because a WebSocket allows only one outstanding send, and join waits for this one to
    // finish.
    synchronized(socket) { socket.sendText(gson.toJson(mapOf("id" to id, "method" to request.methodName, "params" to request)), true).join() }
    return promise
  }

  fun on(method: String, handler: (JsonObject) -> Unit) = eventHandlers.put(method, handler)

  override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    text.append(data)
    if (last) {
      val message = JsonParser.parseString(text.toString()).asJsonObject
      text.setLength(0)
      val id = message["id"]
      if (id == null) eventHandlers[message["method"].asString]?.invoke(message["params"].asJsonObject)
      else answerHandlers.remove(id.asInt)?.invoke(message)
    }
    webSocket.request(1)
    return null
  }
}
