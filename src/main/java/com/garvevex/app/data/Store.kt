/*
 * Stores an emergency profile in a private SharedPreferences file under flat string keys, with
 * contacts kept as indexed keys plus a contact_count entry. getProfile reads back exactly the key
 * scheme setProfile writes, so the two must change together. A separate notification flag and
 * clearAll share the same file.
 */
package com.garvevex.app.data

import android.content.Context

/** Persists the [EmergencyProfile] locally using SharedPreferences. */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("emergency_card", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never written, including after clearAll.
     */
    var persistentNotificationEnabled: Boolean
        get() = prefs.getBoolean("persistent_notification", true)
        set(value) = prefs.edit().putBoolean("persistent_notification", value).apply()

    fun getProfile(): EmergencyProfile {
        val count = prefs.getInt("contact_count", 0)
        // Reads indices 0 until contact_count, so a count of 0 gives an empty list; missing keys
        // fall back to blank strings.
        val contacts = (0 until count).map { i ->
            EmergencyContact(
                name = prefs.getString("contact_${i}_name", "") ?: "",
                relation = prefs.getString("contact_${i}_relation", "") ?: "",
                phone = prefs.getString("contact_${i}_phone", "") ?: "",
            )
        }
        return EmergencyProfile(
            fullName = prefs.getString("full_name", "") ?: "",
            bloodType = prefs.getString("blood_type", "") ?: "",
            allergies = prefs.getString("allergies", "") ?: "",
            medications = prefs.getString("medications", "") ?: "",
            conditions = prefs.getString("conditions", "") ?: "",
            contacts = contacts,
        )
    }

    fun setProfile(p: EmergencyProfile) {
        val e = prefs.edit()
        e.putString("full_name", p.fullName)
        e.putString("blood_type", p.bloodType)
        e.putString("allergies", p.allergies)
        e.putString("medications", p.medications)
        e.putString("conditions", p.conditions)
        // Clear any previously stored (now unused) contacts before writing the new ones.
        val oldCount = prefs.getInt("contact_count", 0)
        // Example: with 3 stored and 1 new contact, indices 0 to 2 are removed, then index 0 is
        // written again, so only indices 1 and 2 disappear.
        for (i in 0 until maxOf(oldCount, p.contacts.size)) {
            e.remove("contact_${i}_name")
            e.remove("contact_${i}_relation")
            e.remove("contact_${i}_phone")
        }
        p.contacts.forEachIndexed { i, c ->
            e.putString("contact_${i}_name", c.name)
            e.putString("contact_${i}_relation", c.relation)
            e.putString("contact_${i}_phone", c.phone)
        }
        // getProfile relies on this count, and keys beyond it are ignored.
        e.putInt("contact_count", p.contacts.size)
        // apply updates memory at once and writes to disk in the background.
        e.apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    companion object {
        val BLOOD_TYPES = listOf("Unknown", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")
    }
}
