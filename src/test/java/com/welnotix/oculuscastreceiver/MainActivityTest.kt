/*
 * Exercises MainActivity end to end under Robolectric. Each test launches it through
 * AppHost.launch, which fakes the Wi-Fi address, then waits in get until the HTTP server on port
 * 8080 answers. Requests go over real sockets while the main looper stays paused, so tests move it
 * with idle and idleUntil to let posted work and player callbacks run. wav writes a short silent
 * file so playback can reach its end quickly. destroy tears down any activity a test left alive.
 */
package com.welnotix.oculuscastreceiver

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.jmdns.JmDNS

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters because controller is assigned only in launch. The player is read with !!,
     * so the PlayerView must hold a player once setup has run.
     */
    private val statusText get() = controller.get().findViewById<TextView>(R.id.statusText)
    private val player get() = controller.get().findViewById<PlayerView>(R.id.playerView).player!!

    @After
    fun destroy() {
        // The lifecycle test destroys the activity itself, so teardown runs only while it is still
        // alive.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun servesItsRoutesAndShowsTheAddress() {
        launch()
        assertEquals(200 to "Oculus Cast Receiver - Pronto para receber streaming", get("/"))
        assertEquals(200 to "Servidor ativo na porta 8080", get("/status"))
        assertEquals("Servidor iniciado. Aguardando conexão...", statusText.text.toString())
        // The address line appears only after the looper moves, so a second of posted work must
        // run before it is shown.
        idle(Duration.ofSeconds(1))
        assertEquals("Servidor iniciado\nIP: 127.0.0.1:8080\nAguardando conexão...", statusText.text.toString())
    }

    @Test
    fun playsTheStreamItIsSent() {
        launch()
        // Records the overlay at each playback-state change. The expected list runs from
        // connecting, to hidden while playing, back to waiting after the end.
        val overlay = mutableListOf<String>()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                overlay += AppHost.screen(statusText)
            }
        })
        assertEquals(400 to "URL do stream não fornecida", get("/stream"))
        assertEquals(200 to "Streaming iniciado", get("/stream?url=" + URLEncoder.encode(wav(), "UTF-8")))
        idleUntil { player.playbackState == Player.STATE_ENDED }
        assertEquals(listOf("Conectando...", "(hidden)", "Aguardando conexão..."), overlay)
    }

    @Test
    fun waitsAgainWhenTheStreamFails() {
        launch()
        // A missing file makes the player fail. The checks below expect the idle state with the
        // waiting message visible again.
        controller.get().playStream("file:///nonexistent.wav")
        idleUntil { player.playerError != null }
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(View.VISIBLE, statusText.visibility)
        assertEquals("Aguardando conexão...", statusText.text.toString())
    }

    @Test
    fun advertisesItselfOverMdns() {
        launch()
        // Opens a separate JmDNS instance on loopback, the address launch gives the device, so the
        // lookup reaches the advertised service.
        JmDNS.create(InetAddress.getByName("127.0.0.1"), "test").use { jmdns ->
            // a query sent while the service still announces itself may go unanswered: ask again
            val service = (1..10).firstNotNullOf { jmdns.getServiceInfo("_googlecast._tcp.local.", "OculusCastReceiver", 2_000) }
            assertEquals("OculusCastReceiver", service.name)
            assertEquals(8080, service.port)
        }
    }

    @Test
    fun pausesResumesAndClosesWithTheActivity() {
        launch()
        // A pause and resume before anything is loaded must leave playWhenReady false.
        controller.pause().resume()
        assertFalse("nothing loaded, nothing played", player.playWhenReady)
        controller.get().playStream(wav())
        assertTrue(player.playWhenReady)
        controller.pause()
        assertFalse(player.playWhenReady)
        // Lets the stream load while paused, so the resume below is checked against a ready
        // player.
        idleUntil { player.playbackState == Player.STATE_READY }
        controller.resume()
        assertTrue(player.playWhenReady)
        controller.pause().stop().destroy()
        // After destroy the port must refuse connections. get rethrows at once here because the
        // activity is destroyed.
        assertTrue(runCatching { get("/") }.exceptionOrNull() is ConnectException)
    }

    private fun launch() {
        // The get call that follows blocks until the server answers, so every test starts with it
        // up.
        controller = AppHost.launch()
        get("/")
    }

    /** GET on 127.0.0.1:8080, waiting up to ten seconds for the server to come up. */
    private fun get(path: String): Pair<Int, String> {
        // 100 tries, each followed by a 100 ms sleep on refusal, gives roughly the ten seconds.
        repeat(100) {
            try {
                val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
                val code = connection.responseCode
                // errorStream holds the body of an error response and is null otherwise, so both
                // the 200 and the 400 cases return their text.
                return code to (connection.errorStream ?: connection.inputStream).bufferedReader().readText()
            } catch (e: ConnectException) {
                // A refusal after the activity is destroyed is the expected outcome, so it is
                // rethrown instead of retried. The isInitialized check keeps this from failing
                // before controller is set.
                if (::controller.isInitialized && controller.get().isDestroyed) throw e
                Thread.sleep(100)
            }
        }
        throw ConnectException("nothing answers on port 8080")
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun idleUntil(condition: () -> Boolean) {
        // Each of up to 1000 rounds gives 10 ms of looper time and 10 ms of real sleep, so ten
        // seconds of the player's clock in total.
        repeat(1000) {
            if (condition()) return
            idle(Duration.ofMillis(10))
            Thread.sleep(10) // the player loads on its own threads, in real time
        }
        throw AssertionError("condition not met in 10 s of the player's clock")
    }

    /** Two seconds of 16-bit mono PCM silence at 8 kHz, as a WAV file. */
    private fun wav(): String {
        // 2 s × 8000 samples/s × 2 bytes per sample gives 32000 data bytes.
        val data = 2 * 8000 * 2
        // In the standard WAV layout, the RIFF size is 36 plus the data. A 16-byte fmt chunk
        // follows with PCM format 1, one channel, 8000 Hz, byte rate 16000, block align 2 and 16
        // bits.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The temp file is removed when the JVM exits. Its file URI is what the player is given.
        val file = File.createTempFile("stream", ".wav").apply { deleteOnExit() }
        file.writeBytes(header.array() + ByteArray(data))
        return file.toURI().toString()
    }
}
