/*
 * Shows a scrollable settings page where the user can toggle an always-visible notification, grant
 * notification permission on Android 13 and later, refresh the home-screen widget, and delete all
 * stored information. Local Compose state mirrors the store's notification flag and the permission
 * status. Each switch change is written to state.store and then applied with
 * PersistentNotification.sync. Deletion goes through a confirmation dialog that clears the app
 * state and then leaves the screen.
 */
package com.garvevex.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.garvevex.app.AppState
import com.garvevex.app.notify.PersistentNotification
import com.garvevex.app.toast
import com.garvevex.app.widget.EmergencyWidgetProvider

/**
 * onBack runs both from the back icon and after a confirmed delete, so the caller must cope with
 * leaving a screen whose data has just been cleared.
 */
@Composable
fun SettingsScreen(state: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the switch reads the store only on first composition; changes made
    // to the flag elsewhere while this screen stays composed do not move the switch.
    var notifOn by remember { mutableStateOf(state.store.persistentNotificationEnabled) }
    // The permission is checked once, and afterwards this flag changes only through the launcher
    // callback. A grant made in system settings while the screen stays open is not reflected until
    // the screen is composed again.
    var permGranted by remember { mutableStateOf(PersistentNotification.hasPermission(context)) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The launcher is registered during composition rather than inside the click handler, because
    // result launchers must be registered before they are launched.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permGranted = granted
        // On denial only permGranted changes, so the warning and the Allow button stay visible and
        // sync is not called.
        if (granted) {
            // sync runs again so the notification setting is reapplied now that posting is
            // allowed.
            PersistentNotification.sync(context)
            context.toast("Notifications allowed")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(18.dp))

        // ---- Notification ----
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width the Switch does not need, so long
            // descriptions wrap instead of pushing the Switch off the row.
            Column(Modifier.weight(1f)) {
                Text("Always-visible notification", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Keeps a shortcut to this card in the notification shade and on the lock screen, so anyone picking up the phone can find it.",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // The switch stays usable without permission, so the stored flag can be on while the
            // warning below says nothing can be shown. The handler sets local state, then the
            // stored flag, then calls sync.
            Switch(
                checked = notifOn,
                onCheckedChange = {
                    notifOn = it
                    state.store.persistentNotificationEnabled = it
                    PersistentNotification.sync(context)
                }
            )
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
        // versions this block never appears, whatever permGranted holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permGranted) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Notifications are not allowed yet, so the shortcut cannot be shown.",
                color = EmergencyRedDark,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(8.dp))
            // If the system chooses not to show its dialog, the callback still arrives with false,
            // and this button simply stays on screen.
            Button(
                onClick = { permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Allow notifications", style = MaterialTheme.typography.titleMedium) }
        }

        Spacer(Modifier.height(26.dp))

        // ---- Widget ----
        Text("Home-screen widget", style = MaterialTheme.typography.titleMedium)
        Text(
            "Long-press an empty spot on the home screen, tap Widgets, find \"Emergency Card\" and place it. The widget shows a short summary and opens the full card when tapped.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(10.dp))
        // This calls updateAll on EmergencyWidgetProvider on demand and then shows a toast.
        OutlinedButton(
            onClick = {
                EmergencyWidgetProvider.updateAll(context)
                context.toast("Widget refreshed")
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Refresh widget", style = MaterialTheme.typography.titleMedium) }

        Spacer(Modifier.height(26.dp))

        // ---- Privacy ----
        Text("Your data", style = MaterialTheme.typography.titleMedium)
        Text(
            "All information is stored only on this phone. This app has no internet access and no account, and nothing is uploaded anywhere. Note that the widget and the notification can be read by anyone holding the phone — that is their purpose in an emergency.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(10.dp))
        // This only raises the flag. The dialog itself is composed after the Column, outside the
        // scrolling content.
        TextButton(onClick = { confirmDelete = true }) {
            Text("Delete all information", color = EmergencyRedDark, style = MaterialTheme.typography.titleMedium)
        }

        Spacer(Modifier.height(26.dp))

        // Disclaimer, always visible
        Text(
            "Disclaimer: This app only displays information entered by the user or their family. It does not provide medical advice, diagnosis or treatment suggestions, and it does not monitor or assess health. The user is responsible for keeping the information accurate.",
            color = Color(0xFF555555),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(16.dp))
    }

    // The dialog is kept outside the scrolling Column, and dismissing it by tapping outside or
    // pressing back only clears the flag.
    if (confirmDelete) {
        // On confirm, the flag is cleared first so the dialog closes. Then clearAll runs, a toast
        // confirms the deletion, and onBack leaves the screen.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    state.clearAll()
                    context.toast("All information deleted")
                    onBack()
                }) { Text("Delete", color = EmergencyRedDark, style = MaterialTheme.typography.titleMedium) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel", style = MaterialTheme.typography.titleMedium) }
            },
            title = { Text("Delete all information?") },
            text = {
                Text(
                    "The name, medical details and contacts are removed from this phone. This cannot be undone.",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        )
    }
}
