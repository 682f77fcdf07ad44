package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.api.DeviceStatusResponse
import com.example.youdex.ui.theme.YouDexBlue
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.launch

/**
 * Shown while the server answers the licence "expired". The only way on is a new check whose
 * answer is no longer "expired" (the rule of DeviceCheckScreen); no answer keeps the screen.
 */
@Composable
fun LicenseExpiredScreen(
    macAddress: String,
    deviceKey: String,
    viewModel: PlaylistViewModel,
    onDeviceActive: (DeviceStatusResponse) -> Unit
) {
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.Black, YouDexDarkPurple, Color.Black))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Licença expirada", color = YouDexRed, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "Renove a licença deste dispositivo no site e depois verifique novamente.",
                color = YouDexWhite.copy(alpha = 0.9f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Text("MAC Address", color = YouDexWhite.copy(alpha = 0.7f), fontSize = 12.sp)
            Text(macAddress.ifBlank { "—" }, color = Color(0xFFFFD54F), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Device Key", color = YouDexWhite.copy(alpha = 0.7f), fontSize = 12.sp)
            Text(deviceKey.ifBlank { "—" }, color = Color(0xFFFFD54F), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The button keeps its place and focus while checking, so OK on the D-pad works again
            // as soon as the answer arrives; clicks during a check are ignored.
            Button(
                onClick = {
                    if (checking) return@Button
                    checking = true
                    scope.launch {
                        val status = viewModel.fetchDeviceStatus()
                        checking = false
                        // Same rule as DeviceCheckScreen: only the exact "expired" keeps the
                        // licence blocked; no answer is not an answer.
                        when {
                            status == null -> message = "Não foi possível contactar o servidor."
                            status.license.status == "expired" -> message = "A licença continua expirada."
                            else -> onDeviceActive(status)
                        }
                    }
                },
                modifier = Modifier.focusRequester(focusRequester),
                colors = ButtonDefaults.buttonColors(containerColor = YouDexBlue)
            ) {
                Text(if (checking) "A verificar..." else "Verificar novamente", color = YouDexWhite, fontWeight = FontWeight.Bold)
            }
            message?.let { Text(it, color = YouDexWhite.copy(alpha = 0.8f), fontSize = 13.sp) }
        }
    }
}
