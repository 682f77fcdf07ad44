package com.example.youdex

import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper (advancing Robolectric's clock) until [done] holds, while background work such
 * as IO coroutines, OkHttp and ExoPlayer's threads goes on in real time; fails after [timeoutMs].
 */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}
