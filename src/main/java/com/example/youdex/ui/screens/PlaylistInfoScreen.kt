/*
 * Shows a details screen for the active playlist: licence status and remaining time, the
 * playlist's own expiry, device identifiers, URL and credentials, each as a labelled row on a card
 * over a gradient. PlaylistInfoScreen collects the view model's activePlaylist and licenseInfo
 * flows, asks it to load the playlist when none is held, and turns raw values into display text
 * through the private helpers below. Playlist expiry (exp_date) is read by parseExpirationDate and
 * licence dates by parseLicenseDate. Both accept Unix seconds or date text, but with different
 * patterns and time zones. Every row is drawn by InfoRowCompact.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.YouDexBlue
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexDarkRed
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun PlaylistInfoScreen(
    onBack: () -> Unit,
    playlistViewModel: PlaylistViewModel = viewModel()
) {
    // Both flows are read through `by` delegates, so each new emission recomposes the screen, and
    // the values cannot be smart-cast to non-null later on.
    val activePlaylist by playlistViewModel.activePlaylist.collectAsState()
    val licenseInfo by playlistViewModel.licenseInfo.collectAsState()
    val context = LocalContext.current

    // remember without keys reads the MAC address and device key once, when this composable enters
    // the composition, and reuses them on every recomposition.
    val macAddress = remember { DeviceInfo.getMacAddress(context) }
    val deviceKey = remember { DeviceInfo.getDeviceKey(context) }

    // Cálculo do tempo restante e data formatada
    val expDateInfo = remember(activePlaylist?.clientInfo?.exp_date) {
        val expDate = activePlaylist?.clientInfo?.exp_date
        if (expDate != null) {
            Triple(
                calculateTimeRemaining(expDate),
                formatExpirationDateForDisplay(expDate),
                parseExpirationDate(expDate)
            )
        } else null
    }
    val timeRemaining = expDateInfo?.first
    val formattedDate = expDateInfo?.second
    // Both licence values are keyed on the two date fields. expires_at wins whenever it is
    // non-null, and trial_ends_at is used only when expires_at is null.
    val licenseRemaining = remember(licenseInfo?.expires_at, licenseInfo?.trial_ends_at) {
        formatLicenseRemaining(licenseInfo?.expires_at, licenseInfo?.trial_ends_at)
    }
    val licenseEndDate = remember(licenseInfo?.expires_at, licenseInfo?.trial_ends_at) {
        formatLicenseEndDate(licenseInfo?.expires_at, licenseInfo?.trial_ends_at)
    }
    // A null licence object or a null status both show as "-".
    val licenseStatus = licenseInfo?.status ?: "-"

    // Carregar playlist ativa se não estiver carregada
    LaunchedEffect(Unit) {
        if (activePlaylist == null) {
            playlistViewModel.loadActivePlaylist()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        YouDexDarkPurple,
                        YouDexBlue,
                        YouDexDarkRed
                    )
                )
            )
    ) {
        // Inner Box layers the back button at top-left under a content box whose 60dp top padding
        // keeps the card clear of the button.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Voltar",
                    tint = YouDexWhite
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 60.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                if (activePlaylist != null) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = YouDexDarkPurple.copy(alpha = 0.9f)
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .padding(16.dp)
                                .fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            InfoRowCompact(
                                label = "Licença",
                                value = licenseStatus,
                                valueColor = when (licenseStatus) {
                                    "expired" -> YouDexRed
                                    else -> YouDexWhite
                                }
                            )

                            HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))

                            InfoRowCompact(
                                label = "Tempo restante",
                                value = licenseRemaining ?: "-",
                                valueColor = when {
                                    // formatLicenseRemaining returns "Expirada" once the end time
                                    // is reached, which is the case that turns this row red. null
                                    // shows "-" in the other colour.
                                    licenseRemaining?.contains("Expirada") == true -> YouDexRed
                                    else -> Color(0xFF00FF00)
                                }
                            )

                            // The row is shown only when a licence date could be parsed, since
                            // formatLicenseEndDate returns null otherwise.
                            if (!licenseEndDate.isNullOrBlank()) {
                                HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))
                                InfoRowCompact(
                                    label = "Validade",
                                    value = licenseEndDate,
                                    valueColor = YouDexWhite.copy(alpha = 0.8f)
                                )
                            }

                            HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))

                            // Requires exp_date to be present. If it is present but unparseable,
                            // the row still appears, with "Data inválida" in both parts.
                            if (timeRemaining != null && formattedDate != null) {
                                InfoRowCompact(
                                    label = "Tempo até vencer",
                                    value = "$timeRemaining - $formattedDate",
                                    valueColor = when {
                                        timeRemaining.contains("EXPIRADA") || timeRemaining.contains("Expirada") -> YouDexRed
                                        // Checked after the expired case. Any text with days or
                                        // hours (e.g. "2 dias e 3 horas") gets this colour, while
                                        // minute- or second-only text and the error strings fall
                                        // to the last branch.
                                        timeRemaining.contains("dia") || timeRemaining.contains("hora") -> Color(0xFFFFD700)
                                        else -> Color(0xFF00FF00)
                                    }
                                )
                                HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))
                            } else if (activePlaylist?.type?.name == "M3U") {
                                InfoRowCompact(
                                    label = "Tempo até vencer",
                                    value = "Playlist M3U não possui data de expiração",
                                    valueColor = YouDexWhite.copy(alpha = 0.6f)
                                )
                                HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))
                            }

                            // Endereço MAC
                            InfoRowCompact(
                                label = "Endereço MAC",
                                value = macAddress
                            )

                            HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))

                            // Código do Dispositivo (Device Key)
                            InfoRowCompact(
                                label = "Código do Dispositivo",
                                value = deviceKey
                            )

                            HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))

                            // URL da Playlist
                            InfoRowCompact(
                                label = "URL",
                                value = activePlaylist!!.url
                            )

                            HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))

                            // Username e Senha
                            activePlaylist?.username?.let { username ->
                                InfoRowCompact(
                                    label = "Usuário",
                                    value = username
                                )

                                HorizontalDivider(color = ColorPrimary.copy(alpha = 0.2f))
                            }

                            // The password is never shown. One bullet per character, capped at 20,
                            // so a 30-character password shows 20 bullets.
                            activePlaylist?.password?.let { passwordValue ->
                                InfoRowCompact(
                                    label = "Senha",
                                    value = "•".repeat(passwordValue.length.coerceAtMost(20))
                                )
                            }
                        }
                    }
                } else {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = YouDexDarkPurple.copy(alpha = 0.9f)
                        )
                    ) {
                        Text(
                            text = "Nenhuma playlist ativa",
                            modifier = Modifier
                                .padding(16.dp)
                                .fillMaxWidth(),
                            color = YouDexWhite.copy(alpha = 0.7f),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one label/value line. After the 12dp spacer, the label is given at most one third of the
 * remaining width and the value two thirds. A long value wraps to two lines, then ends with an
 * ellipsis.
 */
@Composable
fun InfoRowCompact(
    label: String,
    value: String,
    valueColor: Color = YouDexWhite
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            color = YouDexWhite.copy(alpha = 0.7f),
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = value,
            modifier = Modifier.weight(2f), // mais espaço para valor
            color = valueColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 2 // pode quebrar em 2 linhas
        )
    }
}

// Função para calcular tempo restante até expiração
private fun calculateTimeRemaining(expDate: String): String {
    // Returns Portuguese text for the time between now and the expiry. Only the two largest units
    // are kept, e.g. 90,061,000 ms → 90,061 s → 1,501 min → 25 h → 1 day and 25 % 24 = 1 hour,
    // giving "1 dia e 1 hora". The leftover minutes are dropped.
    return try {
        val expirationDate = parseExpirationDate(expDate) ?: return "Data inválida"
        val now = Date()
        val diffMs = expirationDate.time - now.time

        // A past instant gives "EXPIRADA". A difference of exactly zero passes through and ends as
        // "0 segundo".
        if (diffMs < 0) {
            "EXPIRADA"
        } else {
            val diffSeconds = diffMs / 1000
            val diffMinutes = diffSeconds / 60
            val diffHours = diffMinutes / 60
            val diffDays = diffHours / 24

            when {
                diffDays > 0 -> {
                    val remainingHours = diffHours % 24
                    // When the leftover unit is zero it is omitted, so exactly 48 h gives "2
                    // dias". The plural "s" is added only for counts above 1.
                    if (remainingHours > 0) {
                        "${diffDays} dia${if (diffDays > 1) "s" else ""} e ${remainingHours} hora${if (remainingHours > 1) "s" else ""}"
                    } else {
                        "${diffDays} dia${if (diffDays > 1) "s" else ""}"
                    }
                }
                diffHours > 0 -> {
                    val remainingMinutes = diffMinutes % 60
                    if (remainingMinutes > 0) {
                        "${diffHours} hora${if (diffHours > 1) "s" else ""} e ${remainingMinutes} minuto${if (remainingMinutes > 1) "s" else ""}"
                    } else {
                        "${diffHours} hora${if (diffHours > 1) "s" else ""}"
                    }
                }
                diffMinutes > 0 -> {
                    "${diffMinutes} minuto${if (diffMinutes > 1) "s" else ""}"
                }
                else -> {
                    "${diffSeconds} segundo${if (diffSeconds > 1) "s" else ""}"
                }
            }
        }
    } catch (e: Exception) {
        "Erro ao calcular"
    }
}

// Função para formatar a data de expiração para exibição
private fun formatExpirationDateForDisplay(expDate: String): String {
    return try {
        val expirationDate = parseExpirationDate(expDate) ?: return "Data inválida"
        // Formats in the device's default locale and time zone, so the shown day can differ from
        // the one in the source text near midnight.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dateFormat.format(expirationDate)
    } catch (e: Exception) {
        "Data inválida"
    }
}

// Função auxiliar para parsear a data de expiração
private fun parseExpirationDate(expDate: String): Date? {
    return try {
        // Tentar parsear como timestamp Unix primeiro
        val timestamp = expDate.toLongOrNull()
        if (timestamp != null) {
            Date(timestamp * 1000)
        } else {
            // Tentar parsear como string de data
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            dateFormat.parse(expDate)
        }
    } catch (e: Exception) {
        // A parse failure (SimpleDateFormat throws on unmatched text) becomes null, which callers
        // turn into "Data inválida".
        null
    }
}

private fun parseLicenseDate(dateValue: String?): Date? {
    // Null, empty or blank input yields null, and formatLicenseRemaining and formatLicenseEndDate
    // then return null too.
    if (dateValue.isNullOrBlank()) return null
    val timestamp = dateValue.toLongOrNull()
    if (timestamp != null) return Date(timestamp * 1000L)

    // Tried in order, each in UTC with Locale.US. The first pattern that parses wins, so text with
    // milliseconds and a Z suffix matches the first entry, and text without them falls through to
    // the later ones.
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss"
    )
    for (pattern in formats) {
        try {
            val df = SimpleDateFormat(pattern, Locale.US)
            df.timeZone = TimeZone.getTimeZone("UTC")
            return df.parse(dateValue)
        } catch (_: Exception) {
        }
    }
    // Reached only when no pattern parses the text.
    return null
}

private fun formatLicenseRemaining(expiresAt: String?, trialEndsAt: String?): String? {
    // If expires_at is non-null but unreadable, trial_ends_at is not tried, because `?:` falls
    // back only on null.
    val endDate = parseLicenseDate(expiresAt ?: trialEndsAt) ?: return null
    val diffMs = endDate.time - System.currentTimeMillis()
    // Any end time at or before now returns "Expirada".
    if (diffMs <= 0) return "Expirada"
    val minutes = diffMs / 60000
    val hours = minutes / 60
    val days = hours / 24
    // Only the largest whole unit is reported: 100,000,000 ms → 1,666 min → 27 h → 1 day gives "1
    // dia(s)", 3,000,000 ms gives "50 min", and under a minute gives "0 min".
    return when {
        days > 0 -> "$days dia(s)"
        hours > 0 -> "$hours hora(s)"
        else -> "$minutes min"
    }
}

private fun formatLicenseEndDate(expiresAt: String?, trialEndsAt: String?): String? {
    val endDate = parseLicenseDate(expiresAt ?: trialEndsAt) ?: return null
    // The date is parsed as UTC but shown in the device's default time zone, as a day/month/year
    // string.
    val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    return dateFormat.format(endDate)
}
