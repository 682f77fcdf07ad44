/*
 * Draws the settings menu, plus the page frame and row widget that are internal to the module.
 * SettingsScreen builds a fixed list of entries, each pairing a label and icon with one caller
 * callback, and emits them as rows inside SettingsPage. SettingsPage supplies the scrolling
 * gradient background, the back button and the title. SettingsRow keeps its own focus flag and
 * repaints when focus moves, so D-pad navigation needs no state from the caller. SettingsScreen
 * passes neither subtitle nor selected, so its rows use the defaults.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.DarkGrey
import com.example.youdex.ui.theme.LightGrey
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Lista de opções; cada uma só chama o seu callback (as ações vivem na rota).
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onSyncWatchHistory: () -> Unit,
    onClearWatchHistory: () -> Unit,
    onRefreshWatchHistory: () -> Unit,
    onManageLoginCredentials: () -> Unit,
    onManagePlaybackFormat: () -> Unit,
    onAudioVisualization: () -> Unit,
    onRefreshCategories: () -> Unit
) {
    // List order is display order, top to bottom, with the logout entry last. The list is not
    // remembered, so each recomposition rebuilds it with the latest callbacks.
    val items = listOf(
        SettingItem("Dados de acesso", Icons.Default.Person, onManageLoginCredentials),
        SettingItem("Formato de reprodução", Icons.Default.PlayCircle, onManagePlaybackFormat),
        SettingItem("Visualização de áudio", Icons.Default.GraphicEq, onAudioVisualization),
        SettingItem("Atualizar categorias", Icons.Default.Refresh, onRefreshCategories),
        SettingItem("Sincronizar histórico", Icons.Default.Sync, onSyncWatchHistory),
        SettingItem("Atualizar histórico", Icons.Default.History, onRefreshWatchHistory),
        SettingItem("Limpar histórico", Icons.Default.Delete, onClearWatchHistory),
        SettingItem("Trocar lista", Icons.Default.ExitToApp, onLogout)
    )
    SettingsPage("Configurações", onBack) {
        // Each row is emitted straight into the page's Column, so it gets the same 10dp spacing as
        // any other child.
        items.forEach { SettingsRow(it.title, it.icon, it.onClick) }
    }
}

/**
 * Fundo, botão voltar e título comuns aos ecrãs de configuração; o conteúdo rola na vertical.
 */
@Composable
internal fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 24dp and 12dp insets belong to the scrolled
    // content and move with it. spacedBy puts 10dp between the header and each child that content
    // emits.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.Black, YouDexDarkPurple, Color.Black)))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The back button and title are centred vertically against each other, and the header
        // scrolls away with the rest.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = YouDexWhite)
            }
            Spacer(Modifier.width(8.dp))
            Text(title, color = YouDexWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // content runs in this Column's scope, so its children stack below the header as siblings,
        // not inside a nested layout.
        content()
    }
}

/**
 * Linha de opção para D-pad: fica vermelha com o foco e Enter/OK dispara onClick; a escolhida
 * leva contorno e visto.
 */
@Composable
internal fun SettingsRow(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    subtitle: String? = null,
    selected: Boolean = false
) {
    // Local and not saved. It mirrors whether the row holds focus and drives only the fill colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // onFocusChanged sits before clickable so it sees the focus that clickable's built-in focus
    // target receives. padding comes last, so the 16dp inset lies inside the clickable, focusable
    // area. The selected border uses the same ColorPrimary as the focused fill.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) ColorPrimary else DarkGrey)
            .then(if (selected) Modifier.border(2.dp, ColorPrimary, shape) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative, so it has no content description; the title text carries the meaning.
        Icon(icon, contentDescription = null, tint = YouDexWhite)
        Spacer(Modifier.width(16.dp))
        // weight(1f) takes the width left after the icon, pushing the check icon to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = YouDexWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Without a subtitle the column holds only the title line, so the row is shorter.
            if (subtitle != null) Text(subtitle, color = LightGrey, fontSize = 12.sp)
        }
        // Only selected rows show the check, alongside the border added above.
        if (selected) Icon(Icons.Default.CheckCircle, contentDescription = "Selecionado", tint = YouDexWhite)
    }
}
