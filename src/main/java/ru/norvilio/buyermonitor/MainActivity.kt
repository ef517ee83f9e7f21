/*
 * Runs a full-screen customer display driven by a socket server. Each message either draws an
 * order with its lines, shows a payment QR code, or opens a change dialog with a receipt QR.
 * Between orders it rotates banner and ad images. State lives in top-level variables that outlive
 * a recreated activity, and null checks keep one server and one set of timers per process.
 * onCreate loads the cafe ID and urls from SQLite, asks for the ID if it is still the default, and
 * starts the timers; downloadSettings then refreshes the url tables from the server and reloads
 * them.
 */
package ru.norvilio.buyermonitor

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Stays non-null once created, so a later onCreate in the same process reuses the running server
 * instead of starting a second one.
 */
internal var mServer: SocketServer? = null

/**
 * Assigned to the activity in onCreate; readFromBase and downloadSettings open DatabaseHelper with
 * it, so it must be set before either runs.
 */
lateinit var ctx: Context
/**
 * Replaced from an IO coroutine on every monbuyer message and read by showOrder on the UI thread,
 * so showOrder must not run before the first order arrives.
 */
lateinit var order: Order
lateinit var norvilioApi: NorvilioApi

lateinit var tvOrderNum: TextView
lateinit var tvOrderTime: TextView
lateinit var tvOrderSum: TextView
lateinit var linProducts: LinearLayout
lateinit var scrollProduct: ScrollView

lateinit var viewSdacha: LinearLayout

// для рекламы
var indProduct: Int = -1
/**
 * indProduct starts at -1 so the first changeImageProduct tick moves to index 0; readFromBase
 * replaces the reclama list with a new one rather than clearing it in place.
 */
lateinit var reclama: ArrayList<String>
/**
 * Set by showQR and cleared by each new order; while it is true, the ad timer posts nothing, so
 * the QR stays in place of the ad strip.
 */
var stopProduct = false

lateinit var imTop: ImageView
lateinit var imProduct1: ImageView
lateinit var imProduct2: ImageView
lateinit var linBottomImage: LinearLayout

lateinit var imQR: ImageView
lateinit var linBottomQR: LinearLayout

// для баннера
var indBanner = -1
/**
 * indBanner uses the same -1 start, so the first banner tick loads index 0.
 */
lateinit var banners: ArrayList<String>

/**
 * Daemon timers created once per process; each tick posts its work through runOnUiThread of the
 * activity that created it.
 */
var bannerTimer: Timer? = null
var reclamaTimer: Timer? = null
var scrollTimer: Timer? = null

lateinit var ltInflater: LayoutInflater
var alertSdacha: AlertDialog? = null

/**
 * The value "1" marks a cafe that is not configured yet: onCreate prompts for an ID while cafeId
 * still equals it after readFromBase, and downloadSettings sends it in both requests.
 */
var cafeId = "1"

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ctx = this

        norvilioApi = Controller.api

        readFromBase()

        ltInflater = layoutInflater

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        hideSystemUI()
        if (mServer == null) {
            mServer = SocketServer(
                object : OnMessageReceived {
                    override fun messageReceived(message: String, socketKlient: SocketKlient) {
                        parseMessage(message, socketKlient)
                    }
                }
            )
            mServer!!.start()
        }
        tvOrderNum = findViewById(R.id.tvOrderNum)
        tvOrderSum = findViewById(R.id.tvOrderSum)
        tvOrderTime = findViewById(R.id.tvOrderTime)
        imTop = findViewById(R.id.imTop)
        imProduct1 = findViewById(R.id.imProduct1)
        imProduct2 = findViewById(R.id.imProduct2)
        imQR = findViewById(R.id.imQR)
        linProducts = findViewById(R.id.linProducts)
        linBottomImage = findViewById(R.id.linBottomImage)
        linBottomQR = findViewById(R.id.linBottomQR)
        scrollProduct = findViewById(R.id.scrollProduct)

        // Cafe is not configured yet: ask for its ID
        if (cafeId.equals("1")) {
            // Number-only, single-line input for the cafe ID.
            val et = EditText(ctx)
            et.inputType = InputType.TYPE_CLASS_NUMBER
            et.maxLines = 1
            val builder = AlertDialog.Builder(ctx)
            builder.setView(et)
                .setTitle("Введите ID кафе")
                .setPositiveButton("Ввод") { _, _ ->
                    if (et.text.length != 0 && et.text.toString() != "0") {
                        // Empty input and "0" are ignored, which leaves cafeId at "1" until the
                        // next onCreate prompts again.
                        cafeId = et.text.toString()
                        val dbConfig = DatabaseHelper(ctx)
                        val dbH = dbConfig.writableDatabase
                        val cValues = ContentValues()
                        cValues.put("cafe", cafeId)
                        // sets keeps a single row: the first row found is updated by its _id, and
                        // a row is inserted only when the table is empty.
                        val cursorConfig = dbH.rawQuery("select * from sets", null)
                        if (cursorConfig.moveToFirst()) {
                            dbH.update("sets", cValues, "_id=" + cursorConfig.getInt(0), null)
                        } else {
                            dbH.insert("sets", null, cValues)
                        }
                        cursorConfig.close()
                        dbH.close()
                    }
                }
            val dialog = builder.create()
            // show() does not block, so the timers and downloadSettings below start with whatever
            // cafeId holds at that moment.
            dialog.show()
        }

        if (bannerTimer == null) {
            // Fires at once and then every 7 seconds; the work is posted to the UI thread because
            // Picasso must load into imTop from the main thread.
            bannerTimer = Timer("banner", true)
            bannerTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { changeImageBanner() }
                }
            }, 0L, 7 * 1000L)
        }

        // Runs in the background and ends by calling readFromBase, which refreshes the banners and
        // reclama lists that the timers read.
        downloadSettings()

        if (reclamaTimer == null) {
            reclamaTimer = Timer("reclama", true)
            reclamaTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Checked on the timer thread; a tick that sees stopProduct true posts
                    // nothing, so indProduct does not advance during a QR screen.
                    if (stopProduct == false) {
                        runOnUiThread { changeImageProduct() }
                    }
                }
            }, 0L, 7 * 1000L)
        }

        if (scrollTimer == null) {
            scrollTimer = Timer("scroll", true)
            // Once a second, scrolls the product list to its bottom so the last lines of a long
            // order stay in view.
            scrollTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        scrollProduct.fullScroll(View.FOCUS_DOWN)
                    }
                }
            }, 0L, 1 * 1000L)
        }

    }

    /**
     * Advances indBanner and wraps to 0 after the last url, so with 3 banners the indices go 0, 1,
     * 2, 0. With an empty list, -1 < -1 is false and size > 0 is false, so nothing loads and imTop
     * keeps its last image.
     */
    private fun changeImageBanner() {
        if (indBanner < banners.size - 1) {
            indBanner++
            Picasso.get().load(banners.get(indBanner)).into(imTop)
        }
        else {
            if (banners.size > 0) {
                indBanner = 0
                Picasso.get().load(banners.get(indBanner)).into(imTop)
            }
        }
    }

    /**
     * Picks the slot by index parity: even indices load into imProduct1 and odd ones into
     * imProduct2. With 3 urls the ticks go 0, 1, 2 and then wrap to 0, giving imProduct1,
     * imProduct2, imProduct1, imProduct1. Every load also makes the strip visible, and an empty
     * list hides it.
     */
    private fun changeImageProduct() {
        if (indProduct < reclama.size - 1) {
            linBottomImage.visibility = View.VISIBLE
            indProduct++
            if (indProduct % 2 == 0) {
                 Picasso.get().load(reclama.get(indProduct)).into(imProduct1)
            }
            else {
                Picasso.get().load(reclama.get(indProduct)).into(imProduct2)
            }
        }
        else {
            if (reclama.size > 0) {
                linBottomImage.visibility = View.VISIBLE
                indProduct = 0
                Picasso.get().load(reclama.get(indProduct)).into(imProduct1)
            }
            else if (reclama.size == 0) {
                linBottomImage.visibility = View.GONE
            }
        }
    }

    fun hideSystemUI() {
        // Enables sticky immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Work runs on an IO coroutine, and every view change is posted back with runOnUiThread. "ok"
     * goes to the sender's portSocket before the screen updates. Keywords are tested by substring
     * in order, so a message holding both monbuyer and qrcode is treated as an order.
     */
    private fun parseMessage(message: String, socketKlient: SocketKlient) {
        CoroutineScope(Dispatchers.IO).launch {
            if (message.contains(Constants.MON_BUY)) {
                // Removes every occurrence of the keyword, leaving only the JSON body of the
                // order.
                val str = message.replace(Constants.MON_BUY.toRegex(), "")
                val gson = Gson()
                order = gson.fromJson(str, Order::class.java)
                mServer!!.sendMessageTo(socketKlient.portSocket, "ok")
                // Clearing the flag lets the ad rotation resume after a QR screen.
                stopProduct = false
                runOnUiThread {
                    hideSystemUI()
                    linBottomQR.visibility = View.GONE
                    // A change dialog still open from the last payment is closed before the new
                    // order is drawn.
                    if (alertSdacha != null) {
                        if (alertSdacha!!.isShowing) {
                            alertSdacha!!.dismiss()
                        }
                    }
                    showOrder()
                }
            } else if (message.contains("qrcode")) {
                // Everything in the message except the word qrcode becomes the QR text.
                val qrText = message.replace("qrcode", "")
                mServer!!.sendMessageTo(socketKlient.portSocket, "ok")
                runOnUiThread {
                    showQR(qrText)
                }
            } else if (message.contains("sdacha")) {
                // Expects the form sdacha<change>summa<qr text>; for example, "sdacha150summaXYZ"
                // splits into ["150", "XYZ"]. The message must contain summa so the split has a
                // second part, and "sdachasummaXYZ" gives an empty change.
                val sdacha = message.replace("sdacha", "").split("summa")
                mServer!!.sendMessageTo(socketKlient.portSocket, "ok")
                runOnUiThread {
                    linBottomQR.visibility = View.GONE
                    showAlertSdacha(sdacha.get(0), sdacha.get(1))
                }
            }
        }
    }

    /**
     * Fetches banners and then ads, each in its own try, so a failed banner request still lets the
     * ad request run. Any Throwable is swallowed and the tables keep their old rows. A table is
     * replaced only by a successful response with at least one entry, so an empty list from the
     * server leaves the old urls.
     */
    private fun downloadSettings() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val bannerResponse = norvilioApi.getBanner(cafeId)
                if (bannerResponse != null) {
                    if (bannerResponse.isSuccessful) {
                        val bannerList = bannerResponse.body()
                        if (bannerList != null) {
                            if (bannerList.size > 0) {
                                val dbBanner = DatabaseHelper(ctx)
                                val dbHBanner = dbBanner.getWritableDatabase()
                                val query = "select * from banner"
                                val cursorBanner = dbHBanner.rawQuery(query, null)
                                // Deletes every existing row by its _id before the new urls are
                                // inserted.
                                if (cursorBanner.moveToFirst()) {
                                    do {
                                        dbHBanner.delete(
                                            "banner",
                                            "_id = ?",
                                            arrayOf(cursorBanner.getInt(0).toString())
                                        )
                                    } while (cursorBanner.moveToNext())
                                }
                                cursorBanner.close()
                                for (ban in bannerList.iterator()) {
                                    // Each entry is appended after /media/ on the server address
                                    // to form the stored url.
                                    val url = Constants.SERVERADDRESS + "/media/" + ban
                                    val cValues = ContentValues()
                                    cValues.put("url", url)
                                    dbHBanner.insert("banner", null, cValues)
                                }
                                dbHBanner.close()
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
            }
            try {
                val reclamaResponse = norvilioApi.getReclama(cafeId)
                if (reclamaResponse != null) {
                    if (reclamaResponse.isSuccessful) {
                        val reclamaList = reclamaResponse.body()
                        if (reclamaList != null) {
                            if (reclamaList.size > 0) {
                                val dbReclama = DatabaseHelper(ctx)
                                val dbHReclama = dbReclama.getWritableDatabase()
                                val query = "select * from reclama"
                                val cursorReclama = dbHReclama.rawQuery(query, null)
                                if (cursorReclama.moveToFirst()) {
                                    do {
                                        dbHReclama.delete(
                                            "reclama",
                                            "_id = ?",
                                            arrayOf(cursorReclama.getInt(0).toString())
                                        )
                                    } while (cursorReclama.moveToNext())
                                }
                                cursorReclama.close()
                                for (rec in reclamaList.iterator()) {
                                    // Ad urls are built the same way as banner urls.
                                    val url = Constants.SERVERADDRESS + "/media/" + rec
                                    val cValues = ContentValues()
                                    cValues.put("url", url)
                                    dbHReclama.insert("reclama", null, cValues)
                                }
                                dbHReclama.close()
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
            }
            // Runs on this IO thread and swaps in new banners and reclama lists and cafeId, which
            // the timers pick up on their next tick.
            readFromBase()
        }
    }

        /**
         * Rebuilds the product list with one inflated basket_item row per product. The order
         * number shown is the part after the first hyphen of order.order, so "12-345" shows 345;
         * the value must contain a hyphen.
         */
        fun showOrder() {
            linProducts.removeAllViews()
            tvOrderNum.setText(order.order.split("-").get(1))
            if (order.products.size > 0) {
                for (b in order.products) {
                    var linBasketItem: View =
                        ltInflater.inflate(R.layout.basket_item, linProducts, false)
                    var tvProductName: TextView = linBasketItem.findViewById(R.id.tvProductName)
                    // Lines are prefixed with their blindex only when there is more than one
                    // guest, e.g. "2. Soup large" versus "Soup large".
                    tvProductName.text = if (order.gosti > 1) "${b.blindex}. ${b.name} ${b.option}" else "${b.name} ${b.option}"
                    var tvCol: TextView = linBasketItem.findViewById(R.id.tvCol)
                    var col = "${b.portion} ${b.unit} x ${b.amount}"
                    // Items whose option contains this word show only amount and unit, such as 350
                    // g, instead of portion, unit and count, such as 200 g x 2.
                    if (b.option.contains("весовой")) col = "${b.amount} ${b.unit}"
                    tvCol.setText(col)
                    var tvPrice: TextView = linBasketItem.findViewById(R.id.tvPrice)
                    // Price is kept in hundredths: 12345 shows as 123.45.
                    val price = "%d.%02d".format(b.price / 100, b.price % 100)
                    tvPrice.setText(price)
                    var tvSumma: TextView = linBasketItem.findViewById(R.id.tvSumma)
                    // The line sum is kept in thousandths and rounded to two decimals: 12345 gives
                    // 12, and 345 / 10 = 34.5 rounds to 35, so it shows 12.35.
                    val summa =
                        "%d.%02d".format(b.summa / 1000, ((b.summa % 1000).toDouble() / 10.0).roundToLong())
                    tvSumma.setText(summa)
                    linProducts.addView(linBasketItem)
                }
            }
            // The order total is in hundredths but is printed with a hyphen: 4550 shows as 45-50.
            var orderSumma ="%d-%02d".format(order.summa / 100, order.summa % 100)
            tvOrderSum.setText(orderSumma)
            tvOrderTime.setText(order.time.toString())
        }


    /**
     * Reads every table by column position, where index 1 is the text column from DatabaseHelper.
     * cafeId changes only when sets has a row, so the default "1" survives an empty table. banners
     * and reclama are rebuilt as new lists in table order.
     */
    fun readFromBase() {
        val dbConfig = DatabaseHelper(ctx)
        val dbH = dbConfig.getReadableDatabase()
        var query = "select * from sets"
        var cursorConfig = dbH.rawQuery(query, null)
        if (cursorConfig.moveToFirst()) {
            cafeId = cursorConfig.getString(1)
        }
        cursorConfig.close()

        query = "select * from banner"
        var cursorBanner = dbH.rawQuery(query, null)
        banners = ArrayList()
        if (cursorBanner.moveToFirst()) {
            do {
                banners.add(cursorBanner.getString(1))
            } while (cursorBanner.moveToNext())
        }
        cursorBanner.close()

        query = "select * from reclama"
        cursorBanner = dbH.rawQuery(query, null)
        reclama = ArrayList()
        if (cursorBanner.moveToFirst()) {
            do {
                reclama.add(cursorBanner.getString(1))
            } while (cursorBanner.moveToNext())
        }
        cursorBanner.close()
        dbH.close()
    }

    fun showQR(qrtext: String) {
        stopProduct = true
        // Encodes the text as a 300-pixel QR bitmap; the ad strip is hidden and stopProduct keeps
        // the ad timer from showing it again until the next order.
        val qrgEncoder = QRGEncoder(qrtext, null, QRGContents.Type.TEXT, 300)
        qrgEncoder.colorBlack = Color.BLACK
        qrgEncoder.colorWhite = Color.WHITE

        linBottomImage.visibility = View.GONE
        linBottomQR.visibility = View.VISIBLE

        imQR.setImageBitmap(qrgEncoder.getBitmap())
    }

    fun showAlertSdacha(summ: String?, qrtext: String?) {
        val builder = AlertDialog.Builder(this)
        viewSdacha = getLayoutInflater().inflate(R.layout.sdacha_dialog, null) as LinearLayout
        builder.setView(viewSdacha)
            .setCancelable(true)
        val tvText: TextView = viewSdacha.findViewById(R.id.tvText)
        val tvSdacha: TextView = viewSdacha.findViewById(R.id.tvSdacha)
        val imChek: ImageView = viewSdacha.findViewById(R.id.imChek)
        // The change label and amount become visible only for a non-empty sum; otherwise they keep
        // the visibility set in sdacha_dialog.
        if (summ!!.length > 0) {
            tvText.visibility = View.VISIBLE
            tvSdacha.visibility = View.VISIBLE
            tvSdacha.text = summ
        }
        // The QR setup is the same as in showQR, drawn into the dialog's imChek.
        val qrgEncoder = QRGEncoder(qrtext, null, QRGContents.Type.TEXT, 300)
        qrgEncoder.colorBlack = Color.BLACK
        qrgEncoder.colorWhite = Color.WHITE
        imChek.setImageBitmap(qrgEncoder.getBitmap())

        // Kept in alertSdacha so the next monbuyer message can dismiss it.
        alertSdacha = builder.create()
        alertSdacha!!.show()
    }
}
