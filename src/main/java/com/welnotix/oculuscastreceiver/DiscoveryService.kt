/*
 * Advertises this device on the local network as a `_googlecast._tcp` mDNS service named
 * serviceName on servicePort. start launches an IO coroutine that acquires a Wi-Fi multicast lock,
 * turns the Wi-Fi IPv4 address into an InetAddress, binds a JmDNS instance to it and registers the
 * service. stop first cancels or waits for that coroutine, then unregisters, closes JmDNS and
 * releases the lock. The nullable fields carry these resources from start to stop, so stop acts
 * only on what start managed to create.
 */
package com.welnotix.oculuscastreceiver

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import java.net.InetAddress

import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DiscoveryService(
    private val context: Context,
    private val serviceName: String = "OculusCastReceiver",
    private val servicePort: Int = 8080
) {
    private val TAG = "DiscoveryService"
    private var jmdns: JmDNS? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var serviceInfo: ServiceInfo? = null
    /**
     * Kept so stop can cancel or join registration; each start call replaces it, so only the
     * latest job is tracked.
     */
    private var startJob: Job? = null

    fun start() {
        startJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Adquirir multicast lock
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                multicastLock = wifiManager.createMulticastLock("oculuscast_lock")
                // Android's Wi-Fi stack may drop incoming multicast packets unless a multicast
                // lock is held, and mDNS relies on them.
                multicastLock?.acquire()
                
                // Obter IP do dispositivo na rede local
                val wifiInfo = wifiManager.connectionInfo
                // The Wi-Fi address arrives as an int with the first octet in the low byte;
                // intToInetAddress reorders it.
                val ipAddress = intToInetAddress(wifiInfo.ipAddress)
                Log.d(TAG, "IP do dispositivo: ${ipAddress.hostAddress}")
                
                // Criar instância JmDNS com IP específico
                jmdns = JmDNS.create(ipAddress, serviceName)
                
                // Criar informação do serviço Google Cast
                serviceInfo = ServiceInfo.create(
                    "_googlecast._tcp.local.",
                    serviceName,
                    servicePort,
                    "Oculus Cast Receiver for Android TV"
                )
                
                // Registrar serviço
                jmdns?.registerService(serviceInfo)
                
                Log.d(TAG, "Serviço mDNS registrado: $serviceName na porta $servicePort")
                Log.d(TAG, "Dispositivo agora está visível na rede para Oculus")
            } catch (e: Exception) {
                // Failures are only logged; fields assigned before the failure stay set for stop
                // to release.
                Log.e(TAG, "Erro ao iniciar discovery service: ${e.message}", e)
            }
        }
    }

    fun stop() {
        // A start still under way is cancelled, or waited for, so what it creates is released here.
        runBlocking { startJob?.cancelAndJoin() }
        // An exception from one step skips the steps after it and is only logged.
        try {
            jmdns?.unregisterAllServices()
            jmdns?.close()
            multicastLock?.release()
            Log.d(TAG, "Discovery service parado")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parar discovery service: ${e.message}", e)
        }
    }
    
    /**
     * Takes the low byte first: 0x0100A8C0 gives bytes C0, A8, 00, 01, which is 192.168.0.1.
     */
    private fun intToInetAddress(hostAddress: Int): InetAddress {
        val addressBytes = byteArrayOf(
            (hostAddress and 0xff).toByte(),
            (hostAddress shr 8 and 0xff).toByte(),
            (hostAddress shr 16 and 0xff).toByte(),
            (hostAddress shr 24 and 0xff).toByte()
        )
        return InetAddress.getByAddress(addressBytes)
    }
}
