package com.example.youdex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.example.youdex.navigation.NavGraph
import com.example.youdex.ui.theme.YouDexTheme
import com.example.youdex.util.FileLogger

/**
 * The app's single activity: it starts the file log, then the navigation graph, which starts at
 * the device check.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileLogger.initialize(applicationContext)
        setContent {
            YouDexTheme {
                NavGraph(navController = rememberNavController(), context = this)
            }
        }
    }
}
