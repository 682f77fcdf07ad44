/*
 * Covers the whole screen with a black lock panel that asks for the parental-control PIN. The
 * typed PIN and a wrong-PIN flag live in remembered state. When the repository's checkPin accepts
 * the PIN, the button turns the control off through setEnabled(false) and then calls onUnlocked. A
 * rejected PIN only raises the flag, which the next keystroke clears.
 */
package com.example.youdex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.data.repository.ParentalControlRepository
import com.example.youdex.ui.theme.Black
import com.example.youdex.ui.theme.LightGrey
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Bloqueio do controle parental: pede o PIN e, se correto, desativa o controle e chama [onUnlocked].
 */
@Composable
fun ParentalControlOverlay(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so the repository is built once each time the overlay enters
    // composition, and a later change of context does not rebuild it.
    val repository = remember { ParentalControlRepository(context) }
    // Both values survive recomposition but reset when the overlay leaves composition, so
    // reopening it starts with an empty field and no error.
    var pin by remember { mutableStateOf("") }
    var wrongPin by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = YouDexRed, modifier = Modifier.size(48.dp))
            Text("Conteúdo Bloqueado", color = YouDexWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Digite o PIN do controle parental", color = LightGrey, fontSize = 16.sp)
            // Every edit clears wrongPin, so the red border and the error text disappear as soon
            // as the user types again after a failed attempt.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it; wrongPin = false },
                label = { Text("PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                isError = wrongPin,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = YouDexWhite,
                    unfocusedTextColor = YouDexWhite,
                    focusedBorderColor = YouDexRed,
                    cursorColor = YouDexRed
                ),
                modifier = Modifier.width(240.dp)
            )
            if (wrongPin) {
                Text("PIN incorreto", color = YouDexRed, fontSize = 14.sp)
            }
            // Whatever is in the field, even an empty string, goes straight to checkPin; nothing
            // here checks its length or format first.
            Button(
                onClick = {
                    if (repository.checkPin(pin)) {
                        // The control is switched off before onUnlocked runs, so the callback
                        // already sees it disabled. A rejected PIN stays in the field so it can be
                        // corrected.
                        repository.setEnabled(false)
                        onUnlocked()
                    } else {
                        wrongPin = true
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = YouDexRed)
            ) {
                Text("Desbloquear", color = YouDexWhite)
            }
        }
    }
}
