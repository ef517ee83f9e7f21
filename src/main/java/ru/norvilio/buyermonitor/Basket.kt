/*
 * Holds one order line: its name, option, unit, price, amount, sum and kitchen and marking fields.
 * It orders lines by blindex, so sorting a list groups its lines by that index.
 */
package ru.norvilio.buyermonitor

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Basket: Comparable<Basket> {

    @Expose
    @SerializedName("optionId")
    var optionId = 0
    var name = ""
    var option = ""
    var bindex = 0
    var blindex = 0
    var price = 0
    var unit = ""
    @Expose
    @SerializedName("pid")
    var pid = 0
    @Expose
    @SerializedName("amount")
    var amount = 0
    var summa: Long = 0
    var sklad = 0
    var discont = 0
    var nds = 0
    var ordid = ""
    var gtin = ""
    var serial = ""
    var portion = 0

    var prasch = 0
    var srasch = 0
    var waiter = ""

    var mark = ""
    var timeCook = 0
    var status = 0
    var make = ""
    var ves = false

    // Items are ordered by blindex
    override fun compareTo(other: Basket): Int {
        // Returns 1, -1 or 0 by plain comparison, so lines that share a blindex compare equal and
        // a sort keeps them tied; for example, blindex 2 against 3 gives -1.
        if (blindex > other.blindex) return 1
        if (blindex < other.blindex) return -1
        return 0
    }
}
