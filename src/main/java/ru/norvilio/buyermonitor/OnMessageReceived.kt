package ru.norvilio.buyermonitor

interface OnMessageReceived {
    fun messageReceved(message: String, socketKlient: SocketKlient)
}
