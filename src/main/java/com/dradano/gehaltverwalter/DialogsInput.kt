package com.dradano.gehaltverwalter

import android.widget.EditText
import java.util.Locale
import kotlin.math.roundToInt

private const val TAG = "DialogsInput"

/**
 * Formats an input value.
 * @param num effective integer
 * @param d inverse conversion factor
 * @return Formatted input string
 */
fun textFormat(str: String, num: Int, d: Double): String = String.format(Locale.JAPAN, str, num / d)

/**
 * Converts an inputString to int.
 * @param editText EditText to read string from
 * @param d conversion factor
 * @return effective value as Int (0 if error or empty)
 */
fun text2int(editText: EditText, d: Double): Int {
    // Example: "12.5" with d = 100 gives 1250; rounding keeps 0.29 * 100 = 28.999… at 29.
    return try {
        (editText.text.toString().toDouble() * d).roundToInt()
    } catch (e: NumberFormatException) {
        // Empty and non-numeric text both read as 0.
        0
    }
}
