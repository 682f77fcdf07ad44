/*
 * Shows three read-only cards: device identifiers passed in by the caller, the licence from the
 * view model's licenseInfo flow and the active playlist's client account. Both flows are collected
 * as Compose state, so the cards redraw whenever the view model publishes new values. Missing
 * values show dashes or placeholder text rather than hiding their rows. The exception is the
 * client rows, which appear only when the active playlist has clientInfo.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Device, licence (as last received from the server) and the active list's account data, read
 * from the view model; nothing here fetches or changes them.
 */
@Composable
fun AccountScreen(
    macAddress: String,
    deviceKey: String,
    onBack: () -> Unit,
    viewModel: PlaylistViewModel
) {
    val license by viewModel.licenseInfo.collectAsState()
    val playlist by viewModel.activePlaylist.collectAsState()
    // Null when no playlist is active or the playlist has no client info; the Conta card then
    // shows only the list name.
    val client = playlist?.clientInfo
    SettingsPage("Minha conta", onBack) {
        AccountCard("Dispositivo") {
            InfoRowCompact("Endereço MAC", macAddress.ifBlank { "—" })
            InfoRowCompact("Código do Dispositivo", deviceKey.ifBlank { "—" })
        }
        AccountCard("Licença") {
            val status = license?.status ?: "-"
            // Only the exact status "expired" is shown in red; any other value, including the "-"
            // fallback, stays white.
            InfoRowCompact("Estado", status, if (status == "expired") YouDexRed else YouDexWhite)
            // The elvis operator falls back to trial_ends_at only when expires_at is null. A blank
            // expires_at is kept and formats as "-".
            InfoRowCompact("Validade", formatAccountDate(license?.expires_at ?: license?.trial_ends_at))
        }
        AccountCard("Conta") {
            InfoRowCompact("Lista", playlist?.name ?: "Nenhuma playlist ativa")
            if (client != null) {
                InfoRowCompact("Usuário", client.username)
                InfoRowCompact("Estado", client.status ?: "-")
                InfoRowCompact("Expira em", formatAccountDate(client.exp_date))
                // Unknown counts show as 0 active and "-" for the maximum, so null and null give
                // "0 / -".
                InfoRowCompact("Conexões", "${client.active_cons ?: 0} / ${client.max_connections ?: "-"}")
                if (client.is_trial) InfoRowCompact("Teste", "Sim")
            }
        }
    }
}

@Composable
private fun AccountCard(title: String, content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = YouDexDarkPurple.copy(alpha = 0.9f))
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = YouDexWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Epoch seconds become dd/MM/yyyy; other text keeps its date part (the first ten characters).
 */
private fun formatAccountDate(value: String?): String {
    if (value.isNullOrBlank()) return "-"
    // Any text that is not a whole number keeps only its first ten characters, and shorter text
    // comes back unchanged.
    val seconds = value.toLongOrNull() ?: return value.take(10)
    // Seconds are multiplied by 1000 because Date takes milliseconds. The formatter uses the
    // device's default time zone, so the same timestamp can show a different day in another zone.
    return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(seconds * 1000))
}
