/*
 * Switches the body between the battery and sign-in screens from a bottom navigation bar. The
 * selected route is the only state: it is kept in a remembered Compose state, a click on a bar
 * item writes that item's route into it, and the change recomposes both the bar's selection marks
 * and the body.
 */
package com.example.m18diag

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.example.m18diag.screens.BatteryDataScreen
import com.example.m18diag.screens.BottomNavItem
import com.example.m18diag.screens.SigninScreen

/**
 * Hosts the screens: the bottom bar lists each BottomNavItem and the body shows the chosen route's
 * screen, starting on the battery screen.
 */
@Composable
fun MainScreen() {
    val items = listOf(BottomNavItem.Battery, BottomNavItem.Signin)
    // Plain remember keeps the route across recompositions only, so the choice resets to the
    // battery screen whenever this composable is recreated, for example when the activity is.
    var route by remember { mutableStateOf(BottomNavItem.Battery.route) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bar shows the items in list order, so the battery item comes first and the
                // account item second.
                items.forEach { item ->
                    NavigationBarItem(
                        selected = route == item.route,
                        onClick = { route = item.route },
                        // The placeholder icons keep their own colours instead of the bar's tint.
                        icon = { Icon(painterResource(item.icon), contentDescription = null, tint = Color.Unspecified) },
                        label = { Text(item.label) }
                    )
                }
            }
        }
    ) { paddingValues ->
        Box(Modifier.padding(paddingValues)) {
            // Only the sign-in route is matched by name; any other route, the battery route
            // included, falls to the battery screen. A new item added to the list therefore shows
            // the battery screen until it gets its own branch here.
            when (route) {
                BottomNavItem.Signin.route -> SigninScreen()
                else -> BatteryDataScreen()
            }
        }
    }
}
