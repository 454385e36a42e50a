package com.fenritra.edziennik.ui.screens

import androidx.compose.ui.graphics.Color

/** Kolory członków rodziny, zapisane jako ARGB w Long. */
object FamilyColors {
    /** 0 means no colour is set. */
    fun parseColor(argb: Long): Color? = if (argb == 0L) null else Color(argb)
}
