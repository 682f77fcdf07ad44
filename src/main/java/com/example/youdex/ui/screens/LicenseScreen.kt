package com.example.youdex.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.util.LicenseManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Read-only view of the licence LicenseManager keeps on this device.
 */
@Composable
fun LicenseScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { LicenseManager(context) }
    val info = remember { manager.getLicenseInfo() }
    val licensed = remember { manager.isDeviceLicensed(context) }
    val mac = remember { manager.getDeviceMacAddress(context) }
    SettingsPage("Licença", onBack) {
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = YouDexDarkPurple.copy(alpha = 0.9f))
        ) {
            Column(Modifier.padding(16.dp)) {
                InfoRowCompact("Estado", if (licensed) "Licenciado" else "Não licenciado", if (licensed) Color(0xFF00FF00) else YouDexRed)
                InfoRowCompact("Endereço MAC", mac)
                InfoRowCompact("Código de licença", info.licenseKey ?: "-")
                InfoRowCompact("Ativada em", info.activationDate?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(it) } ?: "-")
                InfoRowCompact("Dispositivos ativados", info.totalActivatedDevices.toString())
            }
        }
    }
}
