// Stand-in for the IDE's bridge from promises to coroutines.
package com.intellij.openapi.concurrency

import kotlin.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.jetbrains.concurrency.Promise

suspend fun <T> Promise<T>.awaitPromise(timeout: Duration): T = withTimeout(timeout) { future.await() }
