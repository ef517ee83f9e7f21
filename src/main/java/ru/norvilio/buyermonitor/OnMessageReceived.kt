/*
 * Receives each line a cash desk sends, with its connection.
 */
package ru.norvilio.buyermonitor

interface OnMessageReceived {
    fun messageReceived(message: String, socketKlient: SocketKlient)
}
