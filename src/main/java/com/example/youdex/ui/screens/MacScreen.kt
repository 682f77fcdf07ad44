/*
 * Shows a device's MAC address and device key on a full-screen gradient, with a prompt to upload a
 * list on a web page. Each value has a tap target that copies it to the clipboard. The screen
 * holds no state of its own: it displays only what the caller passes in. Pressing the button hands
 * control back through the caller's callback.
 */
package com.example.youdex.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.YouDexBlue
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Renders the values as given and never changes them. Navigation is left to onContinue, so this
 * composable does not decide what screen comes next.
 */
@Composable
fun MacScreen(
    macAddress: String,
    deviceKey: String,
    onContinue: () -> Unit
) {
    // Both locals are read here, during composition, because the clickable lambdas below run later
    // as event handlers and cannot read CompositionLocals themselves.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    // The gradient sits on this outer non-scrolling box, so it stays fixed behind the content
    // while the inner box scrolls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Black, YouDexDarkPurple, Color.Black)
                )
            )
    ) {
        // verticalScroll comes before padding in the chain, so the 16dp/12dp padding is inside the
        // scrolled content and moves with it. This keeps the column reachable on short or
        // landscape screens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // spacedBy inserts 8dp between every pair of children, Spacers included. So the 24dp
            // Spacer is followed by another 8dp gap before the first Text, giving 32dp above the
            // prompt.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = "Faça upload da sua lista no site abaixo.",
                    color = YouDexWhite.copy(alpha = 0.9f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                // Plain text with no click handler or link styling, so the user has to read and
                // enter the address by hand.
                Text(
                    text = "https://www.iptvportal.example/device/login/",
                    color = Color(0xFFFFD54F),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Inside the outer 8dp spacing, this column's own 8dp Spacer and 8dp gap add to
                // it. The space between the address text and the MAC label is therefore 8 + 8 + 8
                // = 24dp.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // MAC
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(text = "MAC Address", color = YouDexWhite.copy(alpha = 0.7f), fontSize = 12.sp)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // A blank value shows a dash instead of an empty line. maxLines 1 with
                            // Ellipsis cuts a long value at the row's available width instead of
                            // wrapping it.
                            Text(
                                text = if (macAddress.isBlank()) "—" else macAddress,
                                color = Color(0xFFFFD54F),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "copiar",
                                modifier = Modifier
                                    .clickable {
                                        // Copies the raw parameter, not the displayed text, so a
                                        // blank MAC copies the blank string rather than the dash.
                                        // The toast is shown in either case.
                                        clipboard.setText(AnnotatedString(macAddress))
                                        Toast.makeText(context, "MAC copiado", Toast.LENGTH_SHORT).show()
                                    }
                                    .padding(4.dp),
                                color = Color.White,
                                fontSize = 11.sp
                            )
                        }
                    }

                    // Device Key
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(text = "Device Key", color = YouDexWhite.copy(alpha = 0.7f), fontSize = 12.sp)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // Same layout as the MAC row, so a change to one row's styling needs
                            // to be made in the other to keep them matching.
                            Text(
                                text = if (deviceKey.isBlank()) "—" else deviceKey,
                                color = Color(0xFFFFD54F),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "copiar",
                                modifier = Modifier
                                    .clickable {
                                        // Copies the raw deviceKey parameter, so the same
                                        // blank-value behaviour as the MAC row applies here.
                                        clipboard.setText(AnnotatedString(deviceKey))
                                        Toast.makeText(context, "Código copiado", Toast.LENGTH_SHORT).show()
                                    }
                                    .padding(4.dp),
                                color = Color.White,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                // onContinue is passed straight through, so every tap calls it with no debouncing
                // or check that either value is present. The button takes 60% of the column width
                // at a fixed 44dp height.
                Button(
                    onClick = onContinue,
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(44.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = YouDexBlue)
                ) {
                    Text("Continuar", color = YouDexWhite, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
