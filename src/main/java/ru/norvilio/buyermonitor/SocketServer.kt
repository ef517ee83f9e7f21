/*
 * Accepts TCP connections on Constants.MON_PORT in an endless loop and keeps each one as a
 * SocketKlient in a shared list. Each connection gets a daemon thread that reads lines and passes
 * each one to the listener on that thread. sendMessageTo can run on any thread and writes back to
 * the connection with a given remote port.
 */
package ru.norvilio.buyermonitor

import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Listens on Constants.MON_PORT for cash desks; every line that one sends goes to the listener.
 */
class SocketServer(private val listener: OnMessageReceived) : Thread("SocketServer") {
    private val klients = CopyOnWriteArrayList<SocketKlient>()

    init {
        isDaemon = true
    }

    override fun run() {
        val server = ServerSocket(Constants.MON_PORT)
        while (true) {
            val klient = SocketKlient(server.accept())
            klients.add(klient)
            thread(isDaemon = true) {
                try {
                    klient.socket.getInputStream().bufferedReader().forEachLine {
                        listener.messageReceived(it, klient)
                    }
                } catch (e: IOException) {
                } finally {
                    // Runs at end of stream or on a read error, so a closed connection leaves the
                    // list.
                    klients.remove(klient)
                    klient.socket.close()
                }
            }
        }
    }

    fun sendMessageTo(port: Int, message: String) {
        // Picks the first match in accept order; an unknown port is ignored without error.
        val klient = klients.firstOrNull { it.portSocket == port } ?: return
        try {
            klient.send(message)
        } catch (e: IOException) {
            klients.remove(klient)
        }
    }
}
