package ru.norvilio.buyermonitor

import java.net.Socket

/**
 * One cash-desk connection, known by the remote port of its socket.
 */
class SocketKlient(val socket: Socket) {
    val portSocket = socket.port
    private val writer = socket.getOutputStream().bufferedWriter()

    @Synchronized
    fun send(message: String) {
        writer.write(message + "\n")
        writer.flush()
    }
}
