/*
 * Holds one emergency contact's name, relation and phone, each defaulting to blank.
 */
package com.garvevex.app.data

data class EmergencyContact(
    val name: String = "",
    val relation: String = "",
    val phone: String = "",
)
