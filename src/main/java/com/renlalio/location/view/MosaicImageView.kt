/*
 * Draws the image view's usual content pixelated while isMosaic is set, which it is from the
 * start. onSizeChanged keeps an offscreen bitmap and canvas the size of the view. onDraw renders
 * the normal image into that bitmap, and getMosaic turns it into solid squares that go to the
 * screen. Before a positive size arrives, or with isMosaic off, the plain image is drawn.
 */
package com.renlalio.location.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class MosaicImageView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attributeSet, defStyle) {
    private var bitmap: Bitmap? = null
    private var myCanvas: Canvas? = null

    /**
     * Assigning the current value does nothing; only a real change triggers a redraw.
     */
    var isMosaic: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are skipped because a bitmap cannot be created with a zero width or height.
        // The previous bitmap is recycled before it is replaced.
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
            // Render the normal image into the cleared offscreen bitmap first, so the mosaic
            // samples exactly what would have been shown.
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
        val radius = 16f
        // Squares are 16 pixels and the counts round up, so partial strips at the right and bottom
        // edges are still covered. A width of 100 gives ceil(6.25) = 7 squares along x, and the
        // last one spans 96 to 112, clamped to 100. row counts along x and col along y.
        val row: Int = kotlin.math.ceil((bmpWidth / radius).toDouble()).toInt()
        val col: Int = kotlin.math.ceil((bmpHeight / radius).toDouble()).toInt()
        val paint = Paint()
        paint.isAntiAlias = true
        for (i in 0 until row) {
            for (j in 0 until col) {
                // l and t stay below the width and height because i and j stay below the
                // rounded-up counts, so getPixel never reads outside the bitmap.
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


    /**
     * 利用缩放两次法实现马赛克效果
     * @param bitmap Bitmap
     * @return Bitmap
     */
    private fun getMosaic2(bitmap: Bitmap): Bitmap {
        // Shrinks by a factor of 6 with filtering, then enlarges by 6, so each small pixel becomes
        // a block about 6 pixels wide; a 120-pixel side goes to 20 and back to 120.
        val matrix = Matrix()
        val x = 1 / 6f
        //scale x 1/6f
        matrix.setScale(x, x)
        val resizeBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )
        //scale 6f
        matrix.setScale(6f, 6f)
        return Bitmap.createBitmap(
            resizeBitmap, 0, 0, resizeBitmap.width, resizeBitmap.height, matrix, true
        )
    }
}
