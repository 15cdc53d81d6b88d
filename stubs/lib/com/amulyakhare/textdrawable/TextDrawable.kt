// Stand-in for the TextDrawable library (com.amulyakhare:textdrawable), which no registry serves.
// Only the members the app calls: builder().beginConfig().textColor().useFont().endConfig().buildRound().
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/** A round tile of [color] with [text] drawn centred on it. */
class TextDrawable private constructor(
    val text: String,
    val color: Int,
    val textColor: Int,
    val font: Typeface,
) : ShapeDrawable(OvalShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        typeface = font
        textAlign = Paint.Align.CENTER
    }

    init {
        paint.color = color
    }

    // No size of its own (-1): the tile fills the bounds it is given. ShapeDrawable's 0 would make
    // an Image's ContentScale divide by zero and draw at a NaN size.
    override fun getIntrinsicWidth(): Int = -1

    override fun getIntrinsicHeight(): Int = -1

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        if (r.isEmpty) return
        textPaint.textSize = minOf(r.width(), r.height()) / 2f
        val baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint)
    }

    /**
     * Keeps only the text colour and font. The library's builder also offers settings such as
     * bold, upper case, border width and font size, which this stub leaves out.
     */
    class Builder internal constructor() {
        private var textColor = Color.WHITE
        private var font: Typeface = Typeface.DEFAULT

        fun beginConfig(): Builder = this
        fun endConfig(): Builder = this
        fun textColor(color: Int): Builder = apply { textColor = color }
        fun useFont(typeface: Typeface): Builder = apply { font = typeface }
        fun buildRound(text: String, color: Int): TextDrawable = TextDrawable(text, color, textColor, font)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
