package com.zalnefen.pa

import android.os.Looper
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Answers from the stub backend arrive on Fuel's threads and reach the main looper: this idles
 * the looper (moving its clock on) until the condition holds, for at most 15 seconds.
 */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        step()
    }
}

private fun step() {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** Lets the looper run for a while when the thing awaited is that nothing changes. */
fun idleAWhile() {
    repeat(25) { step() }
}

/** Registers a new user with the stub backend and gives its token. */
fun newUserToken(): String {
    val (_, _, result) = "https://app.example/api/register".httpPost()
            .body("""{"username": "u${System.nanoTime()}", "password": "abcde"}""").responseJson()
    return result.get().obj().getString("token")
}
