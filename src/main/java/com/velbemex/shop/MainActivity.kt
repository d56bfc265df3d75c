/*
 * Entry activity that turns on edge-to-edge drawing and hands its whole screen to the ShopApp
 * composable.
 */
package com.velbemex.shop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ShopApp() }
    }
}
