/*
 * Runs MainActivity under Robolectric as a long-lived host. launch fakes the Wi-Fi address and
 * builds the activity. run then advances the paused main looper by the real time elapsed on each
 * pass, and prints the overlay text from screen whenever it differs from the last one printed. A
 * shutdown hook ends the loop and waits for the activity to be torn down before the JVM exits.
 */
package com.welnotix.oculuscastreceiver

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The device's part, with Robolectric as the host: starts MainActivity on Wi-Fi address 127.0.0.1,
 * moves the main looper and the clock with real time and prints the status overlay (the screen)
 * each time it changes, until interrupted. Started by `mvn test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        // Sends log output to the console so it appears among the printed screens.
        ShadowLog.stream = System.out
        val controller = launch()
        val statusText = controller.get().findViewById<TextView>(R.id.statusText)
        val interrupted = CountDownLatch(1)
        val destroyed = CountDownLatch(1)
        // On interrupt the hook first releases the loop, then blocks up to ten seconds so pause,
        // stop and destroy can run before the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread {
            interrupted.countDown()
            destroyed.await(10, TimeUnit.SECONDS)
        })
        // Starts as null so the first screen is always printed.
        var shown: String? = null
        var clock = System.nanoTime()
        // Each pass waits at most 10 ms for the interrupt, then advances the looper by exactly the
        // wall time since the last pass.
        while (!interrupted.await(10, TimeUnit.MILLISECONDS)) {
            val elapsed = Duration.ofNanos(System.nanoTime() - clock)
            // The clock moves by the same amount it measured, so no time is lost or counted twice.
            // For example, a pass 12 ms later idles 12 ms.
            clock += elapsed.toNanos()
            shadowOf(Looper.getMainLooper()).idleFor(elapsed)
            val screen = screen(statusText)
            if (screen != shown) {
                println("[screen] $screen")
                shown = screen
            }
        }
        controller.pause().stop().destroy()
        destroyed.countDown()
    }

    companion object {
        /** What the status overlay shows: its text, or "(hidden)". */
        fun screen(statusText: TextView) =
            if (statusText.visibility == View.VISIBLE) statusText.text.toString() else "(hidden)"

        /** Sets the device's Wi-Fi address to 127.0.0.1, so that mDNS stays on loopback, then launches MainActivity. */
        fun launch(): ActivityController<MainActivity> {
            // Robolectric's shadows let the connection info carry a chosen address without a real
            // network.
            val wifiInfo = ShadowWifiInfo.newInstance()
            shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
            val wifiManager = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
            shadowOf(wifiManager).setConnectionInfo(wifiInfo)
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }
    }
}
