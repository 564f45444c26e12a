/*
 * Plays streams on this device and starts the network pieces that let senders reach it. onCreate
 * keeps the screen on, binds an ExoPlayer to the PlayerView, starts a StreamingServer on port 8080
 * and a DiscoveryService advertising the same port, then shows the Wi-Fi IP a second later.
 * playStream loads a URL into the player on the UI thread, and the player listener shows or hides
 * statusText as playback state changes. onPause and onResume pause and restart playback, and
 * onDestroy releases the player, server and discovery.
 */
package com.welnotix.oculuscastreceiver

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in setupPlayer during onCreate; playStream and the lifecycle methods assume
     * onCreate has already run.
     */
    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var statusText: TextView
    private var streamingServer: StreamingServer? = null
    private var discoveryService: DiscoveryService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Manter tela ligada
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Inicializar views
        playerView = findViewById(R.id.playerView)
        // Both views are looked up before setupPlayer and startStreamingServer, which use
        // playerView and statusText.
        statusText = findViewById(R.id.statusText)

        // Configurar player
        setupPlayer()

        // Iniciar servidor de streaming
        startStreamingServer()

        // Iniciar descoberta de rede (para aparecer no Oculus)
        startDiscoveryService()
    }

    private fun setupPlayer() {
        player = ExoPlayer.Builder(this).build()
        playerView.player = player

        // Listener para mudanças de estado
        player.addListener(object : Player.Listener {
            // IDLE and ENDED show the waiting text, BUFFERING shows the connecting text, and READY
            // hides the text over the video.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        statusText.visibility = View.VISIBLE
                        statusText.text = "Aguardando conexão..."
                    }
                    Player.STATE_READY -> {
                        statusText.visibility = View.GONE
                    }
                    Player.STATE_BUFFERING -> {
                        statusText.visibility = View.VISIBLE
                        statusText.text = "Conectando..."
                    }
                    Player.STATE_ENDED -> {
                        statusText.visibility = View.VISIBLE
                        statusText.text = "Aguardando conexão..."
                    }
                }
            }
        })
    }

    private fun startStreamingServer() {
        // This port must match the one advertised in startDiscoveryService, or discovered devices
        // would reach a port with no server.
        streamingServer = StreamingServer(this, 8080)
        streamingServer?.start()
        statusText.text = "Servidor iniciado. Aguardando conexão..."
    }

    private fun startDiscoveryService() {
        discoveryService = DiscoveryService(this, "OculusCastReceiver", 8080)
        discoveryService?.start()
        
        // Mostrar IP na tela
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main looper one second after discovery starts, so it may touch
            // statusText; the delay does not wait for registration to finish.
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // Same low-byte-first order as DiscoveryService.intToInetAddress, so 0x0100A8C0 prints
            // 192.168.0.1.
            val ip = String.format(
                "%d.%d.%d.%d",
                wifiInfo.ipAddress and 0xff,
                wifiInfo.ipAddress shr 8 and 0xff,
                wifiInfo.ipAddress shr 16 and 0xff,
                wifiInfo.ipAddress shr 24 and 0xff
            )
            // Replaces the text set in startStreamingServer; later player state changes may
            // replace it again.
            statusText.text = "Servidor iniciado\nIP: $ip:8080\nAguardando conexão..."
        }, 1000)
    }

    fun playStream(streamUrl: String) {
        // Lets callers on any thread use the player, which was built on the main thread and must
        // be accessed there.
        runOnUiThread {
            val mediaItem = MediaItem.fromUri(streamUrl)
            // Replaces whatever was loaded before; prepare must precede play for the new item to
            // load.
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
        streamingServer?.stop()
        discoveryService?.stop()
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onResume() {
        super.onResume()
        // Only a READY player is restarted; in other states the pause from onPause stays until
        // playStream is called again.
        if (player.playbackState == Player.STATE_READY) {
            player.play()
        }
    }
}
