// Stand-in for androidx.tv:tv-material (not served by any registry): only what TvPlayerScreen.kt uses.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@Composable
fun Text(
    text: String,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null
) = androidx.compose.material3.Text(text = text, color = color, fontSize = fontSize, fontWeight = fontWeight)
