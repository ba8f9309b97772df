// Stand-in for MPAndroidChart 2.x: a set of distinct colours (ARGB ints).
package com.github.mikephil.charting.utils

object ColorTemplate {
    @JvmField
    val COLORFUL_COLORS = intArrayOf(0xFFD9534F.toInt(), 0xFF2E86C1.toInt(), 0xFF28A745.toInt(), 0xFFF0AD4E.toInt(), 0xFF8E44AD.toInt())
}
