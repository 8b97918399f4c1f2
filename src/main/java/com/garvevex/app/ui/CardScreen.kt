/*
 * Renders the emergency card screen from the profile held in AppState, as a single scrolling
 * column. A red header always shows. Below it comes either an empty-state prompt or the medical
 * sections and contact cards, then the edit and settings buttons and a disclaimer. Each section
 * and contact detail is shown only when its field is non-blank. Navigation goes out through the
 * onEdit and onSettings callbacks. Contact call buttons go through dialNumber with the
 * LocalContext captured during composition.
 */
package com.garvevex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvevex.app.AppState
import com.garvevex.app.data.EmergencyContact
import com.garvevex.app.data.EmergencyProfile

/**
 * Uses ACTION_DIAL, which opens the dialer with the number filled in but does not place the call,
 * so no call permission is involved. The number is trimmed first, so " 555 0100 " becomes "tel:555
 * 0100".
 */
fun dialNumber(context: Context, phone: String) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}"))
    // NEW_TASK lets startActivity work even when the context passed in is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no installed app handles ACTION_DIAL, startActivity throws, and nothing in this function
    // catches it.
    context.startActivity(intent)
}

/**
 * Upper-cases the label, so "Blood type" shows as "BLOOD TYPE". The 22dp top padding is what
 * separates one section from the next.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(top = 22.dp, bottom = 6.dp),
        color = EmergencyRed,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * The profile is read from state on each composition. The screen holds no state of its own apart
 * from the scroll position.
 */
@Composable
fun CardScreen(state: AppState, onEdit: () -> Unit, onSettings: () -> Unit) {
    val p = state.profile
    val context = LocalContext.current
    // verticalScroll comes before padding, so the 20dp inset scrolls along with the content
    // instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // --- Header banner ---
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(EmergencyRed, RoundedCornerShape(16.dp))
                .padding(20.dp)
        ) {
            Text(
                "✚  EMERGENCY CARD",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // With a blank name, the header still shows the title and the request to read the
            // card.
            if (p.fullName.isNotBlank()) {
                Text(
                    p.fullName,
                    color = Color.White,
                    style = MaterialTheme.typography.displaySmall,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            Text(
                "If I cannot speak for myself, please read this card.",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 6.dp)
            )
        }

        // isEmpty only chooses between the prompt and the sections. Inside the else branch, each
        // section checks its own field again, so a non-empty profile can still show only some
        // sections.
        if (p.isEmpty) {
            Spacer(Modifier.height(28.dp))
            Text("No information saved yet.", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Add a name, blood type, allergies, regular medications and emergency contacts, so a first responder or a family member can see them right away. A son, daughter or carer can fill this in together with the phone's owner.",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 10.dp)
            )
        } else {
            if (p.bloodType.isNotBlank()) {
                SectionLabel("Blood type")
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        p.bloodType,
                        color = EmergencyRedDark,
                        style = MaterialTheme.typography.displaySmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
            }
            if (p.allergies.isNotBlank()) {
                SectionLabel("Allergies")
                Text(p.allergies, style = MaterialTheme.typography.bodyLarge)
            }
            // One bullet row is drawn per entry of medicationLines, rather than the raw text in a
            // single block.
            if (p.medicationLines.isNotEmpty()) {
                SectionLabel("Regular medications")
                for (line in p.medicationLines) {
                    Text("•  $line", style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(vertical = 2.dp))
                }
            }
            if (p.conditions.isNotBlank()) {
                SectionLabel("Medical conditions & notes")
                Text(p.conditions, style = MaterialTheme.typography.bodyLarge)
            }
            // Only validContacts is rendered here, not the full contact list.
            if (p.validContacts.isNotEmpty()) {
                SectionLabel("Emergency contacts — tap to call")
                for (c in p.validContacts) {
                    // Each lambda captures its own c, so every card's Call button dials that
                    // contact's number.
                    ContactCard(c, onCall = { dialNumber(context, c.phone) })
                }
            }
        }

        Spacer(Modifier.height(30.dp))

        Button(
            onClick = onEdit,
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(14.dp)
        ) {
            // The description is null because the text label next to the icon already says what
            // the button does; the same holds for the Phone icon below.
            Icon(Icons.Filled.Edit, contentDescription = null)
            // Both labels call the same onEdit, and only the wording follows isEmpty. The leading
            // spaces separate the text from the icon.
            Text(
                if (p.isEmpty) "  Add information" else "  Edit information",
                style = MaterialTheme.typography.titleMedium
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onSettings,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = InkBlack)
        ) { Text("Help & settings") }

        Spacer(Modifier.height(26.dp))
        Text(
            "This card only shows information entered by the user or their family. It does not provide medical advice. Please keep the information accurate and up to date.",
            color = Color(0xFF555555),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shows one contact as a white card: a name line, an optional relation and phone line, and a Call
 * button.
 */
@Composable
private fun ContactCard(c: EmergencyContact, onCall: () -> Unit) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            // A blank name falls back to "Contact", so the card never has an empty title.
            Text(c.name.ifBlank { "Contact" }, style = MaterialTheme.typography.titleLarge)
            // Blank parts are dropped before joining. Relation "Son" with phone "0123" gives "Son
            // ·  0123", relation "Son" with a blank phone gives just "Son", and both blank give an
            // empty string.
            val sub = listOf(c.relation, c.phone).filter { it.isNotBlank() }.joinToString("  ·  ")
            // This skips the line when the relation and the phone are both blank.
            if (sub.isNotBlank()) {
                Text(sub, style = MaterialTheme.typography.bodyLarge)
            }
            // The Call button is added only when there is a phone number. onCall is never offered
            // for a contact without one.
            if (c.phone.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = onCall,
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(Icons.Filled.Phone, contentDescription = null)
                    Text("  Call")
                }
            }
        }
    }
}
