package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.ui.theme.Black
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.DarkGrey
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.util.tvFocusable
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TV ao vivo (e Rádio, que passa uma só categoria e nenhuma pesquisa): categorias com ícone à
 * esquerda, lista de canais com o programa atual do EPG à direita. A lista é um só alvo de foco
 * (ChannelKeyHandler); um toque espera a janela de duplo clique antes de contar como clique simples.
 */
@Composable
fun LiveTVScreen(
    viewModel: PlaylistViewModel,
    categories: List<ChannelCategory>,
    channels: List<Channel>,
    selectedCategory: ChannelCategory?,
    selectedChannel: Channel?,
    onCategorySelected: (ChannelCategory) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onBack: () -> Unit,
    onMenuClick: () -> Unit = {},
    onHomeClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onTvSeriesClick: () -> Unit,
    onChannelDoubleClick: (Channel) -> Unit = {},
    onScheduleClick: () -> Unit = {},
    onEpgClick: () -> Unit = {},
    onApplyTimeShift: () -> Unit = {},
    searchText: String = "",
    onSearchTextChange: ((String) -> Unit)? = null
) {
    val epgByChannel by viewModel.epgByChannel.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val focusedIndex = remember { mutableStateOf(0) }
    val visibleCount = remember { mutableStateOf(0) }
    val windowStart = remember { mutableStateOf(0) }
    val lastOkPressTime = remember { mutableStateOf(0L) }
    val clickJob = remember { mutableStateOf<Job?>(null) }
    var listFocused by remember { mutableStateOf(false) }
    val listRequester = remember { FocusRequester() }
    // EPG times are local "yyyy-MM-dd HH:mm:ss" text, so they compare as strings.
    val now = remember(epgByChannel) { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) }

    // The restored (or last clicked) channel takes the list focus and is scrolled into view.
    LaunchedEffect(channels, selectedChannel) {
        focusedIndex.value = channels.indexOfFirst { it.id == selectedChannel?.id }.coerceAtLeast(0)
        if (channels.isNotEmpty()) listState.scrollToItem(focusedIndex.value)
    }
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.size }
            .collect { windowCountEffect(it, listState, visibleCount, windowStart) }
    }
    LaunchedEffect(Unit) { listRequester.requestFocus() }

    // A second tap while the first waits cancels it and counts as a double click.
    val onTap: (Int) -> Unit = { index ->
        val channel = channels[index]
        focusedIndex.value = index
        val pending = clickJob.value
        if (pending != null) {
            pending.cancel()
            DoubleClickAction(onChannelDoubleClick, channel)()
        } else {
            clickJob.value = scope.launch { channelItemSingleClick(SingleClickAction(onChannelClick, channel), clickJob) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Black)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = YouDexWhite) }
            Text(
                text = selectedCategory?.name ?: "TV ao Vivo",
                color = YouDexWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onHomeClick) { Text("Início", color = YouDexWhite) }
            TextButton(onClick = onMoviesClick) { Text("Filmes", color = YouDexWhite) }
            TextButton(onClick = onTvSeriesClick) { Text("Séries", color = YouDexWhite) }
        }

        Row(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.width(280.dp).fillMaxHeight()) {
                items(categories, key = { it.id }) { category ->
                    CategoryItem(category, category.id == selectedCategory?.id) { onCategorySelected(category) }
                }
            }

            Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 16.dp)) {
                if (onSearchTextChange != null) {
                    SearchField(searchText, onSearchTextChange, "Pesquisar canais", Modifier.fillMaxWidth().padding(bottom = 8.dp))
                }
                if (channels.isEmpty()) {
                    Text(text = "Nenhum canal encontrado", color = YouDexWhite.copy(alpha = 0.6f), fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(listRequester)
                        .onFocusChanged { listFocused = it.isFocused }
                        .focusable()
                        .onKeyEvent(
                            ChannelKeyHandler(
                                channels, scope, onChannelDoubleClick, onChannelClick,
                                focusedIndex, visibleCount, windowStart, listState, lastOkPressTime
                            )
                        ),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(
                        count = channels.size,
                        key = IndexedItemKey({ index, channel -> "${channel.id}#$index" }, channels),
                        contentType = IndexedItemType(channels)
                    ) { index ->
                        val channel = channels[index]
                        ChannelRow(
                            channel = channel,
                            nowPlaying = epgByChannel[channel.id]?.firstOrNull { it.start <= now && now < it.end }?.title,
                            isSelected = channel.id == selectedChannel?.id,
                            isFocused = listFocused && index == focusedIndex.value,
                            onTap = { onTap(index) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryItem(category: ChannelCategory, isSelected: Boolean, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .tvFocusable(onClick)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .background(if (isSelected) DarkGrey else Color.Transparent, RoundedCornerShape(8.dp))
            .border(2.dp, if (isFocused) ColorPrimary else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (category.iconUrl != null) {
            AsyncImage(model = category.iconUrl, contentDescription = null, modifier = Modifier.size(32.dp))
        } else {
            Icon(Icons.Default.LiveTv, contentDescription = null, tint = YouDexWhite, modifier = Modifier.size(32.dp))
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = category.name,
            color = if (isSelected) ColorPrimary else YouDexWhite,
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Text(text = category.count.toString(), color = YouDexWhite.copy(alpha = 0.6f), fontSize = 13.sp)
    }
}

@Composable
private fun ChannelRow(channel: Channel, nowPlaying: String?, isSelected: Boolean, isFocused: Boolean, onTap: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) DarkGrey else Color.Transparent, RoundedCornerShape(8.dp))
            .border(2.dp, if (isFocused) ColorPrimary else Color.Transparent, RoundedCornerShape(8.dp))
            .pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = channel.number.toString(), color = YouDexWhite.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.width(40.dp))
        AsyncImage(model = channel.logoUrl, contentDescription = null, modifier = Modifier.size(40.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = channel.name, color = if (isSelected) ColorPrimary else YouDexWhite, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            nowPlaying?.let { Text(text = "Agora: $it", color = YouDexWhite.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
