/*
 * Shows a full-screen spinner while a one-shot check decides which callback to fire. A blank MAC
 * address or a null status goes to onNoPlaylist, and a license status of "expired" goes to
 * onLicenseExpired. A status with a non-blank playlist URL is first applied to the view model and
 * then passed to onHasPlaylist. Exactly one callback fires per run, and the checks run in that
 * order.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.api.DeviceStatusResponse
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.delay

@Composable
fun DeviceCheckScreen(
    macAddress: String,
    deviceKey: String,
    viewModel: PlaylistViewModel,
    onLicenseExpired: () -> Unit,
    onHasPlaylist: (DeviceStatusResponse) -> Unit,
    onNoPlaylist: () -> Unit
) {
    // Keyed on Unit, the effect runs once when the screen enters composition and does not restart
    // when macAddress or other parameters change.
    LaunchedEffect(Unit) {
        delay(100)
        if (macAddress.isBlank()) {
            onNoPlaylist()
            return@LaunchedEffect
        }

        // A null result is routed the same way as a device with no playlist.
        val deviceStatus = viewModel.fetchDeviceStatus()

        if (deviceStatus == null) {
            onNoPlaylist()
            return@LaunchedEffect
        }

        // The license is checked before the playlist, so an expired device never reaches
        // onHasPlaylist even when it has a URL.
        if (deviceStatus.license.status == "expired") {
            onLicenseExpired()
            return@LaunchedEffect
        }

        if (deviceStatus.playlist != null && deviceStatus.playlist!!.url.isNotBlank()) {
            // This runs before onHasPlaylist, so any view model state it sets is already in place
            // when the callback runs.
            viewModel.applyDevicePlaylist(deviceStatus)
            onHasPlaylist(deviceStatus)
        } else {
            onNoPlaylist()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(YouDexDarkPurple), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color.White)
            Spacer(Modifier.height(16.dp))
            Text("A verificar...", color = Color.White, fontSize = 14.sp)
        }
    }
}
