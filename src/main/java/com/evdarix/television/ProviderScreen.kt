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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProviderScreen(
    providers: List<ProviderConfig>,
    activeProviderId: String?,
    newId: () -> String,
    onSave: (ProviderConfig) -> Unit,
    onLoad: (ProviderConfig) -> Unit,
    onDelete: (ProviderConfig) -> Unit,
    onClose: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("m3u") }
    var m3uUrl by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var epgUrl by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Fournisseurs IPTV", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Fermer") }
        }
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nom") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = mode == "m3u", onClick = { mode = "m3u" }, label = { Text("M3U") })
            FilterChip(selected = mode == "xtream", onClick = { mode = "xtream" }, label = { Text("Xtream") })
        }
        if (mode == "m3u") {
            OutlinedTextField(value = m3uUrl, onValueChange = { m3uUrl = it }, label = { Text("URL de la playlist") }, singleLine = true)
        } else {
            OutlinedTextField(value = server, onValueChange = { server = it }, label = { Text("Serveur") }, singleLine = true)
            OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Utilisateur") }, singleLine = true)
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Mot de passe") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        }
        OutlinedTextField(value = epgUrl, onValueChange = { epgUrl = it }, label = { Text("URL EPG (optionnel)") }, singleLine = true)
        Button(
            enabled = name.isNotBlank(),
            onClick = { onSave(ProviderConfig(newId(), name.trim(), mode, m3uUrl.trim(), server.trim(), username.trim(), password, epgUrl.trim())) },
        ) { Text("Enregistrer") }
        providers.forEach { provider ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val active = provider.id == activeProviderId
                Text((if (active) "● " else "") + provider.name, color = if (active) GOOD else MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
                TextButton(onClick = { onLoad(provider) }) { Text("Charger") }
                TextButton(onClick = { onDelete(provider) }) { Text("Supprimer") }
            }
        }
    }
}
