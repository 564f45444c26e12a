/*
 * Runs an embedded Ktor/Netty HTTP server that lets other clients start playback in MainActivity.
 * start builds the server on an IO coroutine, so it returns right away, and stores the engine in
 * server for stop to read later. A GET to /stream passes its url query parameter to playStream,
 * while /status and / return plain text.
 */
package com.welnotix.oculuscastreceiver

import android.util.Log
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StreamingServer(
    private val mainActivity: MainActivity,
    private val port: Int = 8080
) {
    /**
     * This stays null until the coroutine in start has built the engine, so calling stop before
     * that does nothing.
     */
    private var server: NettyApplicationEngine? = null
    private val TAG = "StreamingServer"

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Because wait is false, start returns at once and the server keeps serving after
                // the coroutine ends. A bind failure is only logged.
                server = embeddedServer(Netty, port) {
                    routing {
                        get("/stream") {
                            val streamUrl = call.request.queryParameters["url"]
                            // A missing url gives a 400, but an empty value still reaches
                            // playStream.
                            if (streamUrl != null) {
                                Log.d(TAG, "Stream URL recebida: $streamUrl")
                                mainActivity.playStream(streamUrl)
                                call.respondText("Streaming iniciado")
                            } else {
                                call.respondText("URL do stream não fornecida", status = HttpStatusCode.BadRequest)
                            }
                        }

                        get("/status") {
                            call.respondText("Servidor ativo na porta $port")
                        }

                        get("/") {
                            call.respondText("Oculus Cast Receiver - Pronto para receber streaming")
                        }
                    }
                }.start(wait = false)

                Log.d(TAG, "Servidor iniciado na porta $port")
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao iniciar servidor: ${e.message}", e)
            }
        }
    }

    fun stop() {
        try {
            // This allows a 1000 ms grace period within a 2000 ms overall timeout.
            server?.stop(1000, 2000)
            Log.d(TAG, "Servidor parado")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parar servidor: ${e.message}", e)
        }
    }

    fun getServerUrl(): String {
        return "http://localhost:$port"
    }
}
