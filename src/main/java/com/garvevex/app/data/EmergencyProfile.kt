/*
 * Holds the card's medical fields and contacts as plain strings, with derived views that drop
 * blank entries. isEmpty, medicationLines and validContacts are recomputed on each access, and
 * summaryLines builds its short text from them.
 */
package com.garvevex.app.data

/**
 * Medical information for the emergency card.
 */
data class EmergencyProfile(
    val fullName: String = "",
    val bloodType: String = "",
    val allergies: String = "",
    // Newline-separated list of medications.
    val medications: String = "",
    val conditions: String = "",
    val contacts: List<EmergencyContact> = emptyList(),
) {
    /**
     * True also when contacts is empty; a contact with only a relation filled in does not count as
     * content.
     */
    val isEmpty: Boolean
        get() = fullName.isBlank() &&
            bloodType.isBlank() &&
            allergies.isBlank() &&
            medications.isBlank() &&
            conditions.isBlank() &&
            contacts.all { it.name.isBlank() && it.phone.isBlank() }

    /**
     * Splits on line breaks and trims each line, so a blank middle line is dropped and " b "
     * becomes "b".
     */
    val medicationLines: List<String>
        get() = medications.lines().map { it.trim() }.filter { it.isNotEmpty() }

    val validContacts: List<EmergencyContact>
        get() = contacts.filter { it.name.isNotBlank() || it.phone.isNotBlank() }

    /** Summary lines: blood type, first allergy, medications and the first valid contact. */
    fun summaryLines(): List<String> {
        val lines = mutableListOf<String>()
        if (bloodType.isNotBlank()) lines += "Blood type: $bloodType"
        val firstAllergy = allergies.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        if (firstAllergy != null) lines += "Allergies: $firstAllergy"
        val meds = medicationLines
        if (meds.isNotEmpty()) {
            // Three medications A, B, C give "Medications: A +2 more".
            lines += if (meds.size == 1) "Medication: ${meds[0]}" else "Medications: ${meds[0]} +${meds.size - 1} more"
        }
        val primary = validContacts.firstOrNull()
        if (primary != null) {
            // trim drops the trailing space when phone is blank, e.g. name Ann with no relation
            // and no phone gives "Call: Ann".
            lines += "Call: ${primary.name}${if (primary.relation.isNotBlank()) " (${primary.relation})" else ""} ${primary.phone}".trim()
        }
        return lines
    }
}
