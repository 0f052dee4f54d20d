/*
 * Shows the text view's usual text pixelated once isMosaic is turned on; it starts off.
 * onSizeChanged sizes an offscreen bitmap and canvas to the view. onDraw draws the text there, and
 * getMosaic replaces each 8-pixel square with its top-left color before the result is drawn to the
 * screen. Without a positive size the text is drawn normally.
 */
package com.renlalio.location.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class MosaicTextView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : AppCompatTextView(context, attributeSet, defStyle) {
    private var bitmap: Bitmap? = null
    private var myCanvas: Canvas? = null

    /**
     * Starts false, so the text is readable until a caller turns the effect on. Repeating the
     * current value does not redraw.
     */
    var isMosaic: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skips zero sizes, for which no bitmap can be made, and recycles the previous bitmap
        // before replacing it.
        if (w > 0 && h > 0) {
            bitmap?.recycle()
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            myCanvas = Canvas(bitmap!!)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (myCanvas == null || !isMosaic) {
            super.onDraw(canvas)
        } else {
            // The text goes to the offscreen bitmap, cleared of the last drawing, and only its
            // mosaic copy reaches the screen canvas.
            bitmap?.eraseColor(Color.TRANSPARENT)
            super.onDraw(myCanvas)
            if (bitmap != null) {
                canvas?.drawBitmap(
                    getMosaic(
                        bitmap!!
                    ), 0f, 0f, null
                )
            } else {
                super.onDraw(canvas)
            }
        }
    }

    /**
     * 像素法实现马赛克
     * @param bitMap Bitmap
     * @return Bitmap
     */
    private fun getMosaic(bitMap: Bitmap): Bitmap {
        val bmpWidth: Int = bitMap.width
        val bmpHeight: Int = bitMap.height
        val bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        //马赛克块的边长(值越大，马赛克的块越大)
        val radius = 8f
        // The counts round up, so edge strips narrower than 8 pixels still get a square. A height
        // of 20 gives ceil(2.5) = 3 squares along y, and the last one spans 16 to 24, clamped to
        // 20.
        val row: Int = kotlin.math.ceil((bmpWidth / radius).toDouble()).toInt()
        val col: Int = kotlin.math.ceil((bmpHeight / radius).toDouble()).toInt()
        val paint = Paint()
        paint.isAntiAlias = true
        for (i in 0 until row) {
            for (j in 0 until col) {
                // l and t stay inside the bitmap, so getPixel reads a valid pixel.
                val l = (radius * i).toInt()
                val t = (radius * j).toInt()
                var r = (l + radius).toInt()
                if (r > bmpWidth)
                    r = bmpWidth
                var b = (t + radius).toInt()
                if (b > bmpHeight)
                    b = bmpHeight
                //获取马赛克边框左上角位置处像素点的颜色
                val color = bitMap.getPixel(l, t)
                val rect = Rect(l, t, r, b)
                paint.color = color
                canvas.drawRect(rect, paint)
            }
        }
        canvas.save()
        return bitmap
    }
}
