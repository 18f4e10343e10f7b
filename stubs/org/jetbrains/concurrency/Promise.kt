// Stand-in for the IDE's promises, over a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

class Promise<T>(val future: CompletableFuture<T> = CompletableFuture()) {
  fun <R> then(f: (T) -> R) = Promise(future.thenApply(f))
  fun <R> thenAsync(f: (T) -> Promise<R>) = Promise(future.thenCompose { f(it).future })
  /**
   * Waits a fixed 30 seconds here; the IDE's blockingGet takes its timeout as an argument.
   */
  fun blockingGet(): T = future.get(30, SECONDS)
}

object Promises {
  fun nullPromise() = Promise<Any?>(CompletableFuture.completedFuture(null))
  fun <T> cancelledPromise() = Promise<T>().also { it.future.cancel(false) }
}

class MessageError(message: String) : RuntimeException(message)

fun Throwable.isMessageError() = this is MessageError
