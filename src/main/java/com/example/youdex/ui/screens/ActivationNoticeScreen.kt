/*
 * Builds a full-screen notice that shows fixed status and instruction text, the device's MAC
 * address and device key, a bundled QR image, and a button that hands control back through
 * onContinue. The caller supplies the identifiers and decides what continuing means. The only
 * things remembered here are the scroll position and two copy handlers. Tapping a copy link writes
 * the full value to the Compose clipboard and shows a short Toast. The layout nests a gradient
 * background, a scrollable padded box and centered columns, with the QR image overlaid on the
 * right of the identifiers.
 */
package com.example.youdex.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.R
import com.example.youdex.ui.theme.YouDexBlue
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Stateless composable: every value it shows comes either from its parameters or from literals and
 * resources in this function, so recomposing with new parameters redraws the identifiers directly.
 */
@Composable
fun ActivationNoticeScreen(
    macAddress: String,
    deviceKey: String,
    siteUrl: String,
    onContinue: () -> Unit,
) {
    // The clipboard and context come from composition locals of the hosting window, and both serve
    // as keys for the remembered copy handlers below.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val activity = context as? Activity

    // The gradient box fills the whole screen with no insets padding, so the black-purple-black
    // background also runs under the system bars while the content box inside is inset.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Black, YouDexDarkPurple, Color.Black)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding comes after verticalScroll, so the safe-drawing insets and the extra 16 dp side
        // and 12 dp top/bottom margins belong to the scrolled content; on short screens the
        // content scrolls instead of being clipped.
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(WindowInsets.safeDrawing.asPaddingValues())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // spacedBy(8.dp) puts 8 dp between each pair of children, on top of any explicit
            // Spacer heights.
            Column(
                Modifier
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With the column spacing, this yields 12 dp above the headline plus 8 dp before
                // it.
                Spacer(Modifier.height(12.dp))

                // The day count in this headline is literal text and is not derived from any
                // parameter.
                Text(
                    text = "Sua assinatura permanece em 6 dias",
                    color = YouDexWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // The embedded newlines force the instruction onto three centered lines regardless
                // of width.
                Text(
                    text = "Você ainda não fez upload da sua lista de reprodução.\nVocê pode continuar com nosso conteúdo de demonstração\nou fazer upload da sua lista de reprodução no site a seguir.",
                    color = YouDexWhite.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )

                // The portal address is a literal drawn in the same amber (0xFFFFD54F) as the
                // identifiers; it has no click handler.
                Text(
                    text = "https://www.portal.example/device/login/",
                    color = Color(0xFFFFD54F),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Nested column that groups the identifier block and the QR code under the 8 dp
                // spacing rule.
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Adds 2 dp, so the gap above the identifier area becomes 2 + 8 = 10 dp.
                    Spacer(Modifier.height(2.dp))
                    // Both children are placed independently by align, identifiers at Center and
                    // QR at CenterEnd, rather than in a Row, so the box takes the height of the
                    // taller child.
                    Box(
                        Modifier
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Informações (MAC/Device Key) centralizadas
                        Column(
                            Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // MAC address + botão copiar centralizados
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // Dimmed label (70% alpha) that sits 2 dp above the MAC value.
                                Text(
                                    text = "Mac Address",
                                    color = YouDexWhite.copy(alpha = 0.7f),
                                    fontSize = 12.sp
                                )
                                // Faixa central com largura reduzida para conteúdo centralizar
                                Box(Modifier.fillMaxWidth(0.7f), contentAlignment = Alignment.Center) {
                                    // The Row wraps its content and is centered in a band 70% of
                                    // the screen width, e.g. 700 px on a 1000 px screen, which
                                    // caps how wide the value can grow before it is truncated.
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Keying remember on clipboard, macAddress and context
                                        // keeps the same lambda across recompositions, and a
                                        // changed MAC produces a handler that copies the new
                                        // value.
                                        val onCopyMac = remember(clipboard, macAddress, context) {
                                            {
                                                // Copies the full macAddress even when the displayed
                                                // text is cut short with an ellipsis.
                                                clipboard.setText(AnnotatedString(macAddress))
                                                // Short Toast from the captured context that
                                                // confirms the copy.
                                                Toast.makeText(context, "MAC copiado", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        // With softWrap off and maxLines = 1 the value stays on
                                        // one line, and any overflow beyond the band ends in an
                                        // ellipsis.
                                        Text(
                                            text = macAddress,
                                            color = Color(0xFFFFD54F),
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 1
                                        )
                                        // Fixed 8 dp gap between the value and its copy link.
                                        Spacer(Modifier.width(8.dp))
                                        // Because clickable comes before padding, the 4 dp side
                                        // padding is part of the tap target.
                                        Text(
                                            text = "copiar",
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            maxLines = 1,
                                            modifier = Modifier
                                                .clickable(onClick = onCopyMac)
                                                .padding(horizontal = 4.dp, vertical = 0.dp)
                                        )
                                    }
                                }
                            }
                            // Together with the parent's 4 dp spacing, this separates the MAC
                            // block from the device key block by 6 dp.
                            Spacer(Modifier.height(2.dp))
                            // Device Key + botão copiar centralizados
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // Same dimmed-label treatment as the MAC block above.
                                Text(
                                    text = "Device Key",
                                    color = YouDexWhite.copy(alpha = 0.7f),
                                    fontSize = 12.sp
                                )
                                // Same 70%-width centered band as the MAC row, so both values
                                // truncate at the same width.
                                Box(Modifier.fillMaxWidth(0.7f), contentAlignment = Alignment.Center) {
                                    // Holds the device key and its copy link side by side,
                                    // vertically centered.
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Keyed on deviceKey rather than macAddress, so the
                                        // handler is rebuilt only when the key, clipboard or
                                        // context changes.
                                        val onCopyDeviceKey = remember(clipboard, deviceKey, context) {
                                            {
                                                // Puts the complete deviceKey on the clipboard,
                                                // whatever part of it is visible.
                                                clipboard.setText(AnnotatedString(deviceKey))
                                                // Its confirmation text differs from the MAC toast,
                                                // so the user can tell which value was copied.
                                                Toast.makeText(context, "Código copiado", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        // Single-line, ellipsized rendering identical to the MAC
                                        // value.
                                        Text(
                                            text = deviceKey,
                                            color = Color(0xFFFFD54F),
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 1
                                        )
                                        // Same 8 dp gap as in the MAC row.
                                        Spacer(Modifier.width(8.dp))
                                        // Tap target for copying the device key; padding sits
                                        // inside the clickable area here too.
                                        Text(
                                            text = "copiar",
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            maxLines = 1,
                                            modifier = Modifier
                                                .clickable(onClick = onCopyDeviceKey)
                                                .padding(horizontal = 4.dp, vertical = 0.dp)
                                        )
                                    }
                                }
                            }
                        }
                        // QR ancorado à direita, centralizado verticalmente
                        Column(
                            Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 32.dp, bottom = 20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // Tint Unspecified draws the drawable in its own colors; Icon's
                            // default tint would recolor the whole image in one color. The image
                            // is fixed at 170 dp, inside a column padded 32 dp from the end and 20
                            // dp from the bottom.
                            Icon(
                                painter = painterResource(id = R.drawable.qrcode_www_youdexoficial_com),
                                contentDescription = "QR Code",
                                tint = androidx.compose.ui.graphics.Color.Unspecified,
                                modifier = Modifier.size(170.dp)
                            )
                            // Caption under the QR image, limited to the width of its column,
                            // which is set by the 170 dp image.
                            Text(
                                text = "Escanear QR para adicionar lista de reprodução",
                                color = YouDexWhite.copy(alpha = 0.85f),
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // Botão de continuar
                Button(
                    onClick = onContinue,
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(44.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = YouDexBlue
                    )
                ) { Text(text = "Continuar", fontSize = 14.sp) }

                // Logo do app na parte inferior
                Icon(
                    painter = painterResource(id = R.drawable.youdextv),
                    contentDescription = "YouDex TV",
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                    modifier = Modifier.size(80.dp)
                )
            }
        }
    }
}
