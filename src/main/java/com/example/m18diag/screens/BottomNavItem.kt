/*
 * Fixed set of bottom-navigation destinations, each pairing a route string with a drawable icon
 * and a visible label.
 */
package com.example.m18diag.screens

import androidx.annotation.DrawableRes
import com.example.m18diag.R

sealed class BottomNavItem(
        val route: String,
        @DrawableRes val icon: Int,
        val label: String
    ) {
        data object Battery : BottomNavItem("battery", R.drawable.gauge, "Battery")
        data object Signin : BottomNavItem("signin", R.drawable.settings, "Account")
    }
