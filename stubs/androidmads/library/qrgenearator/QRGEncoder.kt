// Stand-in for the androidmads QR generator library, which no registry here serves: only the members
// that the app calls, with the encoding handed to zxing core.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QRGContents {
    object Type {
        const val TEXT = "TEXT_TYPE"
    }
}

class QRGEncoder(private val data: String?, bundle: Bundle?, type: String, private val dimension: Int) {
    var colorBlack = Color.BLACK
    var colorWhite = Color.WHITE

    fun getBitmap(): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension, hints)
        val pixels = IntArray(dimension * dimension) { if (matrix[it % dimension, it / dimension]) colorBlack else colorWhite }
        return Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.ARGB_8888)
    }
}
