/*
 * Runs MainActivity under Robolectric against a local HttpServer. The server answers list paths
 * from the lists map and media paths with one-colour PNGs. setUp points Constants.SERVERADDRESS at
 * that server and resets the app's top-level state; start seeds the SQLite tables before it builds
 * the activity, so the app reads the seeded rows. Cash-desk lines go over real TCP through send.
 * await pumps the main looper alongside wall-clock time, because downloads and the socket server
 * work on other threads while the views change on the main thread.
 */
package ru.norvilio.buyermonitor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /** What the shop backend answers, by path; a media file's name is the colour of its one-colour image. */
    private val lists = HashMap<String, String>()
    /**
     * Port 0 lets the OS pick a free port; setUp reads the bound port back from http.address.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        http.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = if (path.startsWith("/media/")) {
                val out = ByteArrayOutputStream()
                val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                // The file name is the colour: /media/ff0000.png gives #ff0000, an 8x8 PNG whose
                // every pixel equals Color.RED.
                bitmap.eraseColor(Color.parseColor("#" + path.substringAfterLast("/").substringBefore(".")))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            } else (lists[path] ?: "[]").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        Constants.SERVERADDRESS = "http://127.0.0.1:" + http.address.port
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // A test starts the app as a new process would: the app's globals as they are at its start.
        listOf(bannerTimer, reclamaTimer, scrollTimer).forEach { it?.cancel() }
        bannerTimer = null; reclamaTimer = null; scrollTimer = null
        cafeId = "1"; indBanner = -1; indProduct = -1; stopProduct = false; alertSdacha = null
    }

    @After
    fun tearDown() = http.stop(0)

    /**
     * The default cafe 7 matches the /shop/banners/7 and /shop/reclama/7 paths the tests fill.
     * Passing null stores no cafe row, and in that case the tests expect the cafe-ID dialog. The
     * handle is closed before the activity opens the database.
     */
    private fun start(cafe: String? = "7", banner: List<String> = listOf(), reklama: List<String> = listOf()): MainActivity {
        val db = DatabaseHelper(RuntimeEnvironment.getApplication()).writableDatabase
        if (cafe != null) db.execSQL("insert into sets (cafe) values (?)", arrayOf(cafe))
        banner.forEach { db.execSQL("insert into banner (url) values (?)", arrayOf(media(it))) }
        reklama.forEach { db.execSQL("insert into reclama (url) values (?)", arrayOf(media(it))) }
        db.close()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun media(name: String) = Constants.SERVERADDRESS + "/media/" + name

    /** Runs the main looper in step with real time until the condition holds. */
    private fun await(seconds: Long = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Sleeping lets background threads run in real time, and idleFor then runs the
            // main-looper tasks due within the same 20 ms.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Sends one cash-desk line over TCP and returns the reply. */
    private fun send(line: String): String {
        var socket: Socket? = null
        // Connecting is retried because the app's server starts on its own thread and may not be
        // listening yet; a refused connection yields null and the wait goes on.
        await { socket = runCatching { Socket("127.0.0.1", Constants.MON_PORT) }.getOrNull(); socket != null }
        socket!!.use {
            it.getOutputStream().write((line + "\n").toByteArray())
            return it.getInputStream().bufferedReader().readLine()
        }
    }

    /**
     * One pixel is enough, since every served image is a single colour; this returns null when the
     * view holds no bitmap.
     */
    private fun colour(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)

    private fun decode(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The ARGB pixels become grey levels, are binarized, then read as a QR code; an image with
        // no QR code makes decode throw and fails the test.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    private fun texts(row: View) = listOf(R.id.tvProductName, R.id.tvCol, R.id.tvPrice, R.id.tvSumma)
        .map { row.findViewById<TextView>(it).text.toString() }

    @Test
    fun startBindsViewsKeepsScreenOnAndServesCashDesks() {
        val activity = start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertEquals(activity.findViewById<View>(R.id.imTop), imTop)
        assertEquals(activity.findViewById<View>(R.id.linProducts), linProducts)
        assertEquals(View.GONE, linBottomQR.visibility)
        // An ok reply shows that the cash-desk server is listening and answering lines.
        assertEquals("ok", send("qrcode" + "start"))
    }

    @Test
    fun cafeIdDialogStoresTheNumber() {
        // With no stored cafe and with a stored 1, the dialog must appear, and typing 42 must
        // leave exactly one sets row, 42. Deleting the database makes the second pass start empty.
        for (stored in listOf(null, "1")) {
            start(stored)
            enterCafe("42")
            assertEquals("42", cafeId)
            assertEquals(listOf("42"), rows("sets"))
            cafeId = "1"
            RuntimeEnvironment.getApplication().deleteDatabase("monitor.db")
        }
    }

    @Test
    fun cafeIdDialogStoresNothingForEmptyOrZero() {
        // Empty input and 0 must leave cafeId at the 1 that setUp assigns, and must store no row.
        for (typed in listOf("", "0")) {
            start(null)
            enterCafe(typed)
            assertEquals("1", cafeId)
            assertEquals(listOf<String>(), rows("sets"))
        }
    }

    @Test
    fun downloadReplacesBannersAndAdsWithMediaUrls() {
        lists["/shop/banners/7"] = """["ff0000.png","00ff00.png"]"""
        lists["/shop/reclama/7"] = """["0000ff.png"]"""
        start(banner = listOf("ffffff.png"), reklama = listOf("ffffff.png"))
        // The backend lists bare file names, and the app is expected to hold full URLs,
        // SERVERADDRESS plus /media/ plus the name, both in memory and in its tables, in place of
        // the stored white entries.
        val urls = listOf(media("ff0000.png"), media("00ff00.png"))
        await { banners == urls && reclama == listOf(media("0000ff.png")) }
        assertEquals(urls, rows("banner"))
        assertEquals(listOf(media("0000ff.png")), rows("reclama"))
        val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
        // An upgrade from version 1 to 2 is expected to leave both tables empty.
        helper.writableDatabase.use { helper.onUpgrade(it, 1, 2) }
        assertEquals(listOf<String>(), rows("banner") + rows("reclama"))
    }

    @Test
    fun emptyListFromServerKeepsStoredRows() {
        lists["/shop/banners/7"] = """["ff0000.png"]"""
        start(banner = listOf("ffffff.png"), reklama = listOf("ffffff.png"))
        // Reclama has no lists entry, so the server answers [] and the stored white ad must
        // survive.
        await { banners == listOf(media("ff0000.png")) && reclama == listOf(media("ffffff.png")) }
        assertEquals(listOf(media("ffffff.png")), rows("reclama"))
    }

    @Test
    fun bannersRotateIntoImTopEverySevenSeconds() {
        start(banner = listOf("ff0000.png", "00ff00.png"))
        // Each colour gets its own 15-second wait, so the test also covers the wrap from the
        // second banner back to the first.
        for (expected in listOf(Color.RED, Color.GREEN, Color.RED)) await { colour(imTop) == expected }
    }

    @Test
    fun adsRotateIntoBothImagesInTurn() {
        start(reklama = listOf("ff0000.png", "0000ff.png"))
        // The first ad fills imProduct1 while imProduct2 stays empty, and the next ad fills
        // imProduct2. Clearing imProduct1 afterwards shows the rotation wrapping back to the first
        // ad.
        await { colour(imProduct1) == Color.RED }
        assertEquals(null, colour(imProduct2))
        await { colour(imProduct2) == Color.BLUE }
        imProduct1.setImageDrawable(null)
        await { colour(imProduct1) == Color.RED }
        assertEquals(View.VISIBLE, linBottomImage.visibility)
    }

    @Test
    fun noAdsHidesTheAdPanel() {
        start()
        await { linBottomImage.visibility == View.GONE }
    }

    @Test
    fun adsPauseWhileQrShowsAndResumeAfterNextOrder() {
        start(reklama = listOf("ff0000.png"))
        await { colour(imProduct1) == Color.RED }
        assertEquals("ok", send("qrcode" + "pay"))
        await { linBottomQR.visibility == View.VISIBLE }
        // A change line is sdacha, then the change amount, then the word summa, then the receipt
        // text: here the amount is 5 and the text is chek.
        assertEquals("ok", send("sdacha" + "5" + "summa" + "chek"))
        await { alertSdacha?.isShowing == true }
        imProduct1.setImageDrawable(null)
        // With the QR and the change dialog up, 7.5 s must pass with the cleared image still empty
        // and the ad panel hidden.
        val paused = System.currentTimeMillis() + 7500
        await { System.currentTimeMillis() > paused }
        assertEquals(null, colour(imProduct1))
        assertEquals(View.GONE, linBottomImage.visibility)
        // A new order must close the change dialog and let the ads resume.
        assertEquals("ok", send("monbuyer" + """{"order":"A-1"}"""))
        await { alertSdacha?.isShowing == false }
        await { colour(imProduct1) == Color.RED }
    }

    @Test
    fun orderShowsNumberRowsTotalAndTime() {
        start()
        val json = """{"order":"K2-57","summa":12345,"time":1230,"gosti":1,"products":[
            {"name":"Капучино","option":"0.3","portion":300,"unit":"мл","amount":2,"price":15000,"summa":300000},
            {"name":"Сырники","option":"","portion":1,"unit":"шт","amount":1,"price":9905,"summa":99050}]}"""
        // Newlines are removed because the server reads one line per message.
        assertEquals("ok", send("monbuyer" + json.replace("\n", "")))
        await { linProducts.childCount == 2 }
        // The number is the part after the dash, so K2-57 gives 57; summa 12345 is split into
        // 123-45, and the time is shown as sent.
        assertEquals("57", tvOrderNum.text.toString())
        assertEquals("123-45", tvOrderSum.text.toString())
        assertEquals("1230", tvOrderTime.text.toString())
        // Price is shown divided by 100 and the row sum by 1000, so 15000 gives 150.00 and 300000
        // gives 300.00. With one guest the name has no number prefix. An empty option leaves a
        // trailing space after the name.
        assertEquals(listOf("Капучино 0.3", "300 мл x 2", "150.00", "300.00"), texts(linProducts.getChildAt(0)))
        assertEquals(listOf("Сырники ", "1 шт x 1", "99.05", "99.05"), texts(linProducts.getChildAt(1)))
    }

    @Test
    fun orderForGuestsNumbersRowsAndWeighedShowsAmountAndUnit() {
        start()
        val json = """{"order":"A-8","summa":5,"gosti":2,"products":[
            {"blindex":2,"name":"Сыр","option":"весовой","unit":"г","amount":250,"price":100,"summa":1000}]}"""
        assertEquals("ok", send("monbuyer" + json.replace("\n", "")))
        await { linProducts.childCount == 1 }
        // With two guests the name is prefixed by blindex. This weighed item shows amount and unit
        // in place of portion times amount. Summa 5 becomes 0-05.
        assertEquals(listOf("2. Сыр весовой", "250 г", "1.00", "1.00"), texts(linProducts.getChildAt(0)))
        assertEquals("0-05", tvOrderSum.text.toString())
    }

    @Test
    fun paymentQrShowsTheTextAsQrAndHidesAds() {
        start()
        assertEquals("ok", send("qrcode" + "https://pay.example/qr?sum=100"))
        await { linBottomQR.visibility == View.VISIBLE }
        assertEquals("https://pay.example/qr?sum=100", decode(imQR))
        assertEquals(View.GONE, linBottomImage.visibility)
    }

    @Test
    fun changeShowsAmountAndReceiptQr() {
        // An empty amount must hide both the change label and the amount, while the receipt QR
        // still shows.
        for (amount in listOf("150", "")) {
            start()
            assertEquals("ok", send("sdacha" + amount + "summa" + "t=20261217T1200&s=350.00"))
            await { alertSdacha?.isShowing == true }
            val visible = if (amount.isEmpty()) View.GONE else View.VISIBLE
            assertEquals(visible, viewSdacha.findViewById<View>(R.id.tvText).visibility)
            assertEquals(visible, viewSdacha.findViewById<View>(R.id.tvSdacha).visibility)
            assertEquals(amount, viewSdacha.findViewById<TextView>(R.id.tvSdacha).text.toString())
            assertEquals("t=20261217T1200&s=350.00", decode(viewSdacha.findViewById(R.id.imChek)))
            // Dismissing here means the next pass's wait can only be met by a new dialog.
            alertSdacha!!.dismiss()
        }
    }

    private fun enterCafe(typed: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        findEdit(dialog.window!!.decorView)!!.setText(typed)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper before the caller checks cafeId and
        // the table.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(table: String): List<String> {
        val db = DatabaseHelper(RuntimeEnvironment.getApplication()).readableDatabase
        val cursor = db.rawQuery("select * from $table", null)
        val rows = ArrayList<String>()
        // Collects the second column of every row.
        while (cursor.moveToNext()) rows.add(cursor.getString(1))
        cursor.close()
        db.close()
        return rows
    }
}
