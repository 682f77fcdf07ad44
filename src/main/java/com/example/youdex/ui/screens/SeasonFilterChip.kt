/*
 * Draws one season chip labelled with T and the season number. Selection and focus arrive as
 * separate flags, so a chip can be focused without being selected, and clicks go straight to the
 * caller's handler.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.YouDexWhite

/** Season selector chip; the D-pad focused chip gets a light border. */
@Composable
private fun SeasonChip(
    season: Int,
    isSelected: Boolean,
    isFocusedIndex: Boolean,
    onClick: () -> Unit
) {
    // Selected chips use bold black text on ColorPrimary, unselected ones white text on
    // translucent dark gray. When isFocusedIndex is false the modifier is empty and no border is
    // drawn. Season 3 reads T3.
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = {
            Text(
                text = "T$season",
                color = if (isSelected) Color.Black else YouDexWhite,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        },
        modifier = if (isFocusedIndex) Modifier.border(1.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(16.dp)) else Modifier,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.DarkGray.copy(alpha = 0.5f),
            selectedContainerColor = ColorPrimary
        )
    )
}
