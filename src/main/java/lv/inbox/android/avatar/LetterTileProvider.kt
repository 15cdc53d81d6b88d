package lv.inbox.android.avatar

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import com.amulyakhare.textdrawable.TextDrawable
import java.util.Locale
import kotlin.math.abs

/**
 * Creates round letter tile drawables: a colored background with up to two initials in the center.
 */
class LetterTileProvider {

    @JvmField
    val grayscaleColorLight = Color.parseColor("#D8D8D8")
    @JvmField
    val grayscaleTextColorLight = Color.parseColor("#8B8B8B")
    @JvmField
    val grayscaleColorDark = Color.parseColor("#4D4D4D")
    @JvmField
    val grayscaleTextColorDark = Color.parseColor("#989898")

    @JvmField
    val semiBoldTypeface: Typeface

    init {
        // Setup default typeface.
        semiBoldTypeface = when {
            // Numeric weight 600 needs API 28, so older versions fall back to the medium
            // sans-serif family.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                Typeface.create(Typeface.DEFAULT, 600, false)!!
            }
            else -> {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)!!
            }
        }
    }

    fun letters(displayName: String): String {
        // 1) Split into words, 2) keep only alphanumerics, 3) drop empties
        val words = displayName
            .split(' ')
            .map { word -> word.filter { it.isLetterOrDigit() } }
            .filter { it.isNotEmpty() }

        // This branch is reached only when no character is a letter or digit, so the result here
        // is empty.
        if (words.isEmpty()) {
            // Fallback: take the first two alphanumeric characters, uppercased
            return displayName
                .filter { it.isLetterOrDigit() }
                .take(2)
                .uppercase(Locale.getDefault())
        }

        // First letter of each of the first two valid words
        val initials = words
            .take(2)
            .map { it[0] }
            .joinToString(separator = "")
            .uppercase(Locale.getDefault())

        // A length of 1 means only one word survived. For example, "Ann" becomes "AN", while "Ann
        // Lee Ray" becomes "AL". A one-character word such as "A" stays "A".
        return if (initials.length == 1) {
            // If we only got one word, use the first two characters of that word
            words[0].take(2).uppercase(Locale.getDefault())
        } else {
            initials
        }
    }

    fun getLetterTile(displayName: String, key: String): Drawable {
        return getLetterTile(displayName, key, false)
    }

    fun getLetterTile(displayName: String, key: String, isGrayscale: Boolean): Drawable {
        return getLetterTile(displayName, key, isGrayscale, false)
    }

    /** Returns a new round [TextDrawable] using the letters and colors derived from the name and key. */
    fun getLetterTile(displayName: String, key: String, isGrayscale: Boolean, isDarkTheme: Boolean): Drawable {
        var text = letters(displayName)
        // The index is computed even for grayscale tiles, where it is not used.
        val colorIndex = pickColorIndex(key)
        val tileColor = when {
            // Grayscale tiles ignore the key, so every grayscale tile in a theme looks the same
            // apart from its letters.
            isGrayscale -> {
                if (isDarkTheme) {
                    grayscaleColorDark
                } else {
                    grayscaleColorLight
                }
            }
            else -> {
                COLORS[colorIndex]
            }
        }
        val tileTextColor = when {
            isGrayscale -> {
                if (isDarkTheme) {
                    grayscaleTextColorDark
                } else {
                    grayscaleTextColorLight
                }
            }
            else -> TEXT_COLORS[colorIndex]
        }

        // If displayName is blank, use the first two characters of the key instead.
        if (displayName.trim().isEmpty()) {
            text = key.take(2).uppercase()
        }
        return TextDrawable.builder().beginConfig().textColor(tileTextColor).useFont(semiBoldTypeface)
            .endConfig().buildRound(text, tileColor)
    }

    /**
     * Picks a color index based on the hash of the key.
     */
    fun pickColorIndex(key: String): Int {
        // hashCode() may be negative and Kotlin's % keeps the dividend's sign, so abs maps the
        // result into 0 until NUM_OF_TILE_COLORS. For example, a hash of -20 gives -20 % 9 = -2,
        // and abs makes that 2.
        return abs(key.hashCode() % NUM_OF_TILE_COLORS)
    }

    companion object {
        @JvmField
        val COLORS_OLD = intArrayOf(
            Color.parseColor("#66CC66"),
            Color.parseColor("#66CCFF"),
            Color.parseColor("#FFCC00"),
            Color.parseColor("#FF6666"),
            Color.parseColor("#999999"),
            Color.parseColor("#CC66FF"),
            Color.parseColor("#40BFB6"),
            Color.parseColor("#D9E021"), Color.parseColor("#FBB03B"),
            Color.parseColor("#FF7BAC"), Color.parseColor("#9798C9"), Color.parseColor("#B396C8"), Color.parseColor("#FCE600"),
            Color.parseColor("#67ADA9"), Color.parseColor("#39BCED")
        )
        // 9 pastel colors - soft, easy on the eyes, and distinct
        @JvmField
        val COLORS = intArrayOf(
            Color.parseColor("#FED7AA"), // peach/apricot
            Color.parseColor("#C7D2FE"), // soft indigo
            Color.parseColor("#BFDBFE"), // baby blue
            Color.parseColor("#A8C8B8"), // sage green
            Color.parseColor("#C4B5A5"), // warm beige
            Color.parseColor("#E4A7BC"), // soft rose
            Color.parseColor("#E5CCFF"), // lavender mist
            Color.parseColor("#DCCB8C"), // mellow gold
            Color.parseColor("#7FB6D6"), // soft azure
        )

        // Soft darker versions of pastel colors for text on letter tiles
        @JvmField
        val TEXT_COLORS = intArrayOf(
            Color.parseColor("#CC7E00"), // darker peach/apricot
            Color.parseColor("#6B84EA"), // darker indigo
            Color.parseColor("#5D92D5"), // darker baby blue
            Color.parseColor("#5C8E75"), // darker sage green
            Color.parseColor("#94734F"), // darker warm beige
            Color.parseColor("#C36384"), // darker soft rose
            Color.parseColor("#AB83D6"), // darker lavender mist
            Color.parseColor("#A58E37"), // darker mellow gold
            Color.parseColor("#3E7B9F"), // darker soft azure
        )

        /**
         * Derived from COLORS alone, but the same index also reads TEXT_COLORS, so both arrays
         * must keep the same length and order.
         */
        @JvmField
        val NUM_OF_TILE_COLORS = COLORS.size
    }
}
