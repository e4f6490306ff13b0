package com.evdarix.television

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LicenseScreen(
    key: String,
    state: LicenseState,
    checking: Boolean,
    deviceId: String,
    trialState: TrialState,
    trialAvailable: Boolean,
    onActivate: (String) -> Unit,
    onStartTrial: () -> Unit,
) {
    var input by remember(key) { mutableStateOf(key) }
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Activation de la licence", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        OutlinedTextField(value = input, onValueChange = { input = it }, label = { Text("Clé de licence") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { onActivate(input) }) { Text("Activer") }
            OutlinedButton(onClick = onStartTrial) { Text("Essai gratuit") }
        }
        if (checking) Text("Vérification en cours…", color = CYAN)
        Text("Statut : ${state.status}", color = if (state.active) GOOD else MUTED)
        if (state.message.isNotBlank()) Text(state.message, color = MaterialTheme.colorScheme.onBackground)
        if (trialAvailable) {
            Text(
                when {
                    trialState.active -> "Essai : ${trialState.remainingDays} jour(s) restant(s)"
                    trialState.expired -> "Essai expiré"
                    else -> "Essai indisponible sur cet appareil"
                },
                color = CYAN,
            )
        }
        Text("Appareil : $deviceId", color = MUTED, fontSize = 12.sp)
    }
}
