package com.evdarix.television

import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun PlayerScreen(item: MediaEntry, settings: AppSettings, onExit: () -> Unit) {
    val context = LocalContext.current
    var failure by remember(item.url) { mutableStateOf("") }
    val video = remember(item.url) {
        VideoView(context).apply {
            val uri = Uri.parse(item.url)
            val headers = mapOf("User-Agent" to settings.userAgent)
            var restarts = 0
            keepScreenOn = settings.keepAwake
            setOnErrorListener { _, what, _ ->
                if (settings.reconnect && restarts < settings.reconnectAttempts) {
                    restarts++
                    setVideoURI(uri, headers)
                    start()
                } else {
                    failure = "Lecture impossible (erreur $what)."
                }
                true
            }
            setVideoURI(uri, headers)
            if (settings.autoPlay) start()
        }
    }
    BackHandler(onBack = onExit)
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { video }, modifier = Modifier.fillMaxSize())
        Column(modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Text(item.name, color = Color.White, fontWeight = FontWeight.Bold)
            if (failure.isNotBlank()) Text(failure, color = BAD)
        }
        Row(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!settings.autoPlay) Button(onClick = { video.start() }) { Text("Lecture") }
            Button(onClick = onExit) { Text("Quitter") }
        }
    }
}
