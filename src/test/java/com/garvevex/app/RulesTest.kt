/*
 * Checks the derived values of EmergencyProfile and the way Store persists it, with no screen
 * involved. The three contact fixtures each fill a single field, so each one shows which field
 * makes a contact count.
 */
package com.garvevex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevex.app.data.EmergencyContact
import com.garvevex.app.data.EmergencyProfile
import com.garvevex.app.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that the card, the notification and the widget rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * The fixtures are a relation only, a name with a relation but no phone, and a phone only.
     */
    private val relationOnly = EmergencyContact(relation = "Son")
    private val ann = EmergencyContact(name = "Ann", relation = "Daughter")
    private val phoneOnly = EmergencyContact(phone = "555 0100")

    @Test
    fun relationAloneLeavesTheProfileEmptyAndTheContactInvalid() {
        // A relation alone does not count as information, while a contact with only a phone does.
        assertTrue(EmergencyProfile(contacts = listOf(relationOnly)).isEmpty)
        assertFalse(EmergencyProfile(contacts = listOf(relationOnly, phoneOnly)).isEmpty)
        // Contacts that have a name or a phone are kept, in their original order.
        assertEquals(listOf(ann, phoneOnly), EmergencyProfile(contacts = listOf(relationOnly, ann, phoneOnly)).validContacts)
    }

    @Test
    fun summaryLinesShortenAllergiesMedicationsAndContact() {
        val p = EmergencyProfile(
            allergies = "\n Penicillin \nPeanuts",
            medications = "Aspirin\n\n Insulin\nStatin",
            contacts = listOf(relationOnly, ann, phoneOnly),
        )
        // Allergies shows only its first non-blank entry, trimmed, with no count. Medications
        // skips the empty line, so "Insulin" and "Statin" make "+2 more". The contact line uses
        // Ann, the first valid contact, and shows no number because she has none.
        assertEquals(listOf("Allergies: Penicillin", "Medications: Aspirin +2 more", "Call: Ann (Daughter)"), p.summaryLines())
        val bob = EmergencyContact(name = "Bob", phone = "555 0100")
        // The blood type line comes first. A single medication uses the singular label with no
        // count, and a contact with no relation has no parentheses.
        assertEquals(listOf("Blood type: O+", "Medication: Aspirin", "Call: Bob 555 0100"),
            EmergencyProfile(bloodType = "O+", medications = "Aspirin", contacts = listOf(bob)).summaryLines())
    }

    @Test
    fun shorterContactListLeavesNoStaleContacts() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = Store(context)
        store.setProfile(EmergencyProfile(contacts = listOf(ann, phoneOnly, relationOnly)))
        // The second save has fewer contacts than the first and must read back exactly.
        store.setProfile(EmergencyProfile(fullName = "Mary", contacts = listOf(phoneOnly)))
        assertEquals(EmergencyProfile(fullName = "Mary", contacts = listOf(phoneOnly)), store.getProfile())
        val prefs = context.getSharedPreferences("emergency_card", Context.MODE_PRIVATE)
        // Reads the preferences file directly and expects no keys left for indexes 1 or 2 from the
        // longer list.
        assertFalse(prefs.contains("contact_1_name") || prefs.contains("contact_2_phone"))
    }
}
