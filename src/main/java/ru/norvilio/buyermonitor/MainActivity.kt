package ru.norvilio.buyermonitor

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Timer

internal var mServer: SocketServer? = null

/**
 * These lateinit globals throw UninitializedPropertyAccessException if read before assignment.
 */
lateinit var ctx: Context
lateinit var order: Order
lateinit var norvilioApi: NorvilioApi

lateinit var tvOrderNum: TextView
lateinit var tvOrderTime: TextView
lateinit var tvOrderSum: TextView
lateinit var linProducts: LinearLayout
lateinit var scrollProduct: ScrollView

lateinit var viewSdacha: LinearLayout

// для рекламы
var indProduct: Int = 0
lateinit var reclama: ArrayList<String>
var stopProduct = false

lateinit var imTop: ImageView
lateinit var imProduct1: ImageView
lateinit var imProduct2: ImageView
lateinit var linBottomImage: LinearLayout

lateinit var imQR: ImageView
lateinit var linBottomQR: LinearLayout

// для баннера
var indBanner = 0
lateinit var banners: ArrayList<String>

/**
 * Nullable so a timer can be checked and cancelled before a new one replaces it.
 */
var myTimer1: Timer? = null
var myTimer2: Timer? = null
var myTimer3: Timer? = null

lateinit var ltInflater: LayoutInflater
var ad: AlertDialog? = null

/**
 * Stored as text, defaulting to "1" until another value is assigned.
 */
var cafeId = "1"
