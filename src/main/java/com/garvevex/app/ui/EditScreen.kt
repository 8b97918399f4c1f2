/*
 * Shows a scrolling form that edits the emergency profile held by AppState and saves it back. The
 * screen copies the stored profile once into local Compose state, and every text field and chip
 * writes only to those copies. Pressing save trims the text fields, drops contacts with all three
 * fields blank, and hands a new EmergencyProfile to state.saveProfile. It then shows a toast and
 * calls onDone. BigField is the shared text input that gives every field the same size, shape and
 * spacing.
 */
package com.garvevex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvevex.app.AppState
import com.garvevex.app.data.EmergencyContact
import com.garvevex.app.data.EmergencyProfile
import com.garvevex.app.data.Store
import com.garvevex.app.toast

/** Large, labelled text field with an optional placeholder hint. */
@Composable
private fun BigField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    hint: String = "",
    lines: Int = 1,
) {
    // A blank hint passes null as the placeholder, so no placeholder slot is drawn instead of an
    // empty grey text. minLines only sets the starting height, and the field can still grow as the
    // text gets longer.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label, style = MaterialTheme.typography.bodyLarge) },
        placeholder = if (hint.isBlank()) null else {
            {
                Text(
                    hint,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color(0xFF888888)
                )
            }
        },
        textStyle = MaterialTheme.typography.bodyLarge,
        minLines = lines,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    )
}

/**
 * Form for the medical details and one or more emergency contacts.
 * Contacts left completely blank are dropped when saving.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditScreen(state: AppState, onDone: () -> Unit, onBack: () -> Unit) {
    // The context is read here during composition because the save onClick lambda is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    // Because of remember, the profile is read only when this screen first enters composition.
    // Later changes to state.profile do not reset what the user is typing.
    val existing = remember { state.profile }

    // Each field is a separate state holder seeded from the snapshot. Nothing reaches AppState
    // until the save button is pressed.
    var fullName by remember { mutableStateOf(existing.fullName) }
    var bloodType by remember { mutableStateOf(existing.bloodType) }
    var allergies by remember { mutableStateOf(existing.allergies) }
    var medications by remember { mutableStateOf(existing.medications) }
    var conditions by remember { mutableStateOf(existing.conditions) }

    // An empty stored list is replaced with one blank contact, so the form always shows at least
    // one contact card to fill in.
    var contacts by remember {
        mutableStateOf(
            if (existing.contacts.isEmpty()) listOf(EmergencyContact())
            else existing.contacts
        )
    }

    // verticalScroll is applied before padding, so the 20dp inset scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }

        Text("Edit emergency information", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Fill in only what you want helpers to see. Everything stays on this phone.",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 6.dp)
        )

        Spacer(Modifier.height(10.dp))
        BigField("Full name", fullName, { fullName = it }, "e.g. Mary Smith")

        Text(
            "BLOOD TYPE",
            color = EmergencyRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp)
        )
        // FlowRow wraps the chips onto new lines when they do not fit across the screen width.
        FlowRow {
            // Choosing "Unknown" stores an empty string, and a blank value shows as "Unknown". A
            // profile with no blood type therefore still highlights that chip, if the list offers
            // it.
            Store.BLOOD_TYPES.forEach { choice ->
                FilterChip(
                    selected = bloodType == choice || (choice == "Unknown" && bloodType.isBlank()),
                    onClick = { bloodType = if (choice == "Unknown") "" else choice },
                    label = { Text(choice, style = MaterialTheme.typography.bodyLarge) },
                    modifier = Modifier.padding(end = 8.dp, bottom = 8.dp)
                )
            }
        }

        BigField("Allergies", allergies, { allergies = it }, "e.g. Penicillin, peanuts", lines = 2)
        BigField(
            "Regular medications (one per line)",
            medications,
            { medications = it },
            "Write each medicine on its own line, exactly as the family keeps it",
            lines = 4
        )
        BigField(
            "Medical conditions & notes",
            conditions,
            { conditions = it },
            "e.g. Diabetes, uses a pacemaker, speaks Mandarin only",
            lines = 3
        )

        Text(
            "EMERGENCY CONTACTS",
            color = EmergencyRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
        )
        // Cards are tied to list positions, so every edit below finds its contact by index.
        contacts.forEachIndexed { index, c ->
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            ) {
                Column(Modifier.padding(14.dp)) {
                    BigField(
                        "Name", c.name, { v ->
                        contacts = contacts.toMutableList().also {
                            // The list is copied, changed and assigned back rather than changed in
                            // place. Assigning a new list is what notifies the state holder and
                            // causes a redraw.
                            it[index] = c.copy(name = v)
                        }
                    }, "e.g. John Smith"
                    )
                    BigField(
                        "Relationship", c.relation, { v ->
                        contacts = contacts.toMutableList().also {
                            it[index] = c.copy(relation = v)
                        }
                    }, "e.g. Son, Daughter, Neighbour"
                    )
                    BigField(
                        "Phone number", c.phone, { v ->
                        contacts = contacts.toMutableList().also {
                            it[index] = c.copy(phone = v)
                        }
                    }, "e.g. +1 555 010 2233"
                    )
                    // The remove button only appears when there are two or more contacts. This
                    // keeps at least one card on screen, matching the rule used when the list is
                    // first seeded.
                    if (contacts.size > 1) {
                        TextButton(onClick = {
                            contacts = contacts.toMutableList().also { it.removeAt(index) }
                        }) {
                            Icon(Icons.Filled.Delete, contentDescription = null)
                            Text("Remove this contact", style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
        }
        // The + operator builds a new list, so assigning it triggers a recomposition with one more
        // blank card.
        TextButton(onClick = { contacts = contacts + EmergencyContact() }) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Text("Add another contact", style = MaterialTheme.typography.bodyLarge)
        }

        Spacer(Modifier.height(22.dp))
        // The save button builds the profile from the current local state at the moment it is
        // pressed.
        Button(
            onClick = {
                val cleanedContacts = contacts.filter {
                    // A contact is kept if any one field has a non-space character. For example,
                    // ("", "", "  ") is dropped while ("Ann", "", "") is kept. The kept contacts'
                    // fields are saved untrimmed, and bloodType is also saved as is, unlike the
                    // trimmed medical text fields.
                    it.name.isNotBlank() || it.relation.isNotBlank() || it.phone.isNotBlank()
                }
                state.saveProfile(
                    EmergencyProfile(
                        fullName = fullName.trim(),
                        bloodType = bloodType,
                        allergies = allergies.trim(),
                        medications = medications.trim(),
                        conditions = conditions.trim(),
                        contacts = cleanedContacts,
                    )
                )
                context.toast("Emergency card saved")
                onDone()
            },
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
        ) {
            // contentDescription is null because the text beside the icon already labels the
            // button.
            Icon(Icons.Filled.Save, contentDescription = null)
            Text(
                "Save emergency card",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        // The bottom spacer leaves room under the save button when the form is scrolled to its
        // end.
        Spacer(Modifier.height(16.dp))
    }
}
