/*
 * Gathers the server base address, a port number and the keywords used in socket messages. Only
 * some of them are @JvmField, which Java sees as plain static fields. All except
 * NOTIFY_MANAGER_START_FOREGROUND_SERVICE are var and can be reassigned at runtime.
 */
package ru.norvilio.buyermonitor

object Constants {

    @JvmField
    var SERVERADDRESS = "https://monitor-backend.example"

    @JvmField
    var MON_PORT = 9203

    @JvmField
    var CONNECTED = "connected"
    @JvmField
    var CLOSED_CONNECTION: String?="closeconn"
    @JvmField
    var LOGIN_NAME: String?="login_name"
    var DONE: String="done"
    var SMENA_CLOSE: String="smenaclose"
    var TABEL_CLOSE: String="tabelclose"
    var GET_SMENA: String="setsmena"
    var GET_NUM_ORDER: String="numorder"
    var GET_CHEK: String="newpayment"
    var SEND_ORDER: String="sendorder"
    var RECIVE_ORDER: String="reciveorder"
    var SEND_KASSA: String="sendkassa"
    var COL_PRODUCT: String="colproduct"
    var COOK_ORDER: String="cookorder"
    var READY_POSITION: String="readypos"
    var MON_COOK:String="moncook"
    /**
     * MainActivity checks incoming messages for this word before any other keyword, strips it out
     * and parses the rest as an Order.
     */
    var MON_BUY:String="monbuyer"
    var MON_ORDER:String="monorder"
    @JvmField
    var PING:String?="ping"

    const val NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1128

}
