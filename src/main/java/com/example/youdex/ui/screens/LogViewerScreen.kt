/*
 * Shows the app's log files on screen: a row of buttons picks one file, whose last lines are read
 * on the IO dispatcher and listed newest first. One integer counter, bumped by the refresh and
 * clear buttons, keys both the file list and the read, so each bump rebuilds the list and rereads
 * the chosen file. The choice is kept by file name, and the shown file falls back to the first in
 * the list whenever that name is missing or nothing was picked yet.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.Black
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.LightGrey
import com.example.youdex.ui.theme.MediumGrey
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The files FileLogger writes (the current one, then the rotated ones), the chosen one shown with
 * its newest lines first. Each line takes focus so the D-pad scrolls through them.
 */
@Composable
fun LogViewerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The value is never displayed; it only serves as a key, so each increment invalidates the
    // remembered file list and restarts the read below.
    var version by remember { mutableIntStateOf(0) }
    val files = remember(version) {
        // When FileLogger returns a current path, it is turned into a File and put ahead of
        // whatever getAllLogFiles returns; a null path just drops that entry.
        listOfNotNull(FileLogger.getLogFilePath(context)?.let(::File)) + FileLogger.getAllLogFiles(context)
    }
    // Holds a file name rather than an index or File, so the choice survives the list being
    // rebuilt; null means no explicit choice yet.
    var selected by remember { mutableStateOf<String?>(null) }
    // After a clear that removes the chosen file, or before any click, the first file is shown;
    // with an empty list the result is null.
    val file = files.firstOrNull { it.name == selected } ?: files.firstOrNull()
    // Restarts whenever the resolved file or the counter changes, so refresh rereads even the same
    // file; the old lines stay on screen until the new read assigns its result.
    val lines by produceState(emptyList<String>(), file, version) {
        value = withContext(Dispatchers.IO) { file?.readLines()?.takeLast(2000)?.asReversed().orEmpty() }
    }
    Column(Modifier.fillMaxSize().background(Black).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = YouDexWhite) }
            Text("Logs", color = YouDexWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Button(onClick = { version++ }, colors = ButtonDefaults.buttonColors(containerColor = MediumGrey)) { Text("Atualizar") }
            // Clears first, then bumps the counter so the list and the shown text are rebuilt from
            // what is left.
            Button(onClick = { FileLogger.clearLogs(context); version++ }, colors = ButtonDefaults.buttonColors(containerColor = ColorPrimary)) { Text("Limpar") }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The highlight compares with the resolved file rather than with selected, so the
            // default first file is marked even before any click.
            items(files) { f ->
                Button(
                    onClick = { selected = f.name },
                    colors = ButtonDefaults.buttonColors(containerColor = if (f == file) ColorPrimary else MediumGrey)
                ) { Text(f.name, fontSize = 12.sp) }
            }
        }
        if (file == null) Text("Nenhum arquivo de log", color = LightGrey, fontSize = 14.sp)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(lines) { line ->
                var focused by remember { mutableStateOf(false) }
                // onFocusChanged sits before focusable so it observes this line's own focus
                // target, giving the line a grey background while the D-pad rests on it.
                Text(
                    line,
                    Modifier
                        .fillMaxWidth()
                        .background(if (focused) MediumGrey else Black)
                        .onFocusChanged { focused = it.isFocused }
                        .focusable(),
                    color = LightGrey,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
