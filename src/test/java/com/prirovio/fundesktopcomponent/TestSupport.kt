package com.prirovio.fundesktopcomponent

import android.os.Looper
import com.prirovio.fundesktopcomponent.homepage.MainActivity
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

/** Shared test helpers: the stub API server, waiting on the main looper, the launcher activity. */
object TestSupport {
    /**
     * Starts the stub server (once per JVM/sandbox) on the port of the app's API base URL setting, and clears its
     * records, failing paths and VIP users.
     */
    fun startServer(): ApiStubServer = ApiStubServer.start(URI(BuildConfig.API_BASE_URL).port).also { it.reset() }

    /** Idles the main looper in 20 ms steps until [cond] holds; fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 5000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("idleUntil: $what not met within $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Starts the stub server, then the launcher activity as the host does (create, start, resume, visible). */
    fun launchHome(): MainActivity {
        startServer()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}
