/*
 * Gson reads one order from JSON, binding each field to its key through @SerializedName. The
 * no-argument constructor lets Gson run the initializers, so any key missing from the payload
 * keeps the value declared here. @Expose only matters when the Gson instance excludes unannotated
 * fields.
 */
package ru.norvilio.buyermonitor

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Order {
    @SerializedName("order")
    @Expose
    var order: String = ""

    @SerializedName("date")
    @Expose
    var date: String = ""

    @SerializedName("smena")
    @Expose
    var smena: Int = 0

    @SerializedName("dead")
    @Expose
    var dead: String = ""

    @SerializedName("klient")
    @Expose
    var klient: Int = 0

    @SerializedName("table")
    @Expose
    var table: Int = 0

    @SerializedName("state")
    @Expose
    var state: Int = 0

    @SerializedName("waiter")
    @Expose
    var waiter: Int = 0

    @SerializedName("pay")
    @Expose
    var pay: Int = 0

    @SerializedName("inet")
    @Expose
    var inet: Int = 0

    /**
     * Unlike the other counters this defaults to 1, so an order whose JSON omits the key counts
     * one guest.
     */
    @SerializedName("gosti")
    @Expose
    var gosti: Int = 1

    @SerializedName("dend")
    @Expose
    var dend: String = ""

    @SerializedName("summa")
    @Expose
    var summa: Int = 0

    @SerializedName("skidka")
    @Expose
    var skidka: Int = 0

    @SerializedName("time")
    @Expose
    var time: Int = 0

    @SerializedName("deliver")
    @Expose
    var deliver: Int = 0

    @SerializedName("deliverer")
    @Expose
    var deliverer: Int = 0

    @SerializedName("sumDelivery")
    @Expose
    var sumDelivery: Int = 0

    @SerializedName("sumSkidka")
    @Expose
    var sumSkidka: Int = 0

    @SerializedName("sumTimer")
    @Expose
    var sumTimer: Int = 0

    @SerializedName("sumService")
    @Expose
    var sumService: Int = 0

    /**
     * Starts as an empty list, so a payload without this key leaves the order with no items rather
     * than null.
     */
    @SerializedName("products")
    @Expose
    var products: ArrayList<Basket> = ArrayList()
}
