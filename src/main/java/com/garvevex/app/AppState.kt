package com.garvevex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvevex.app.data.EmergencyProfile
import com.garvevex.app.data.Store
import com.garvevex.app.notify.PersistentNotification
import com.garvevex.app.widget.EmergencyWidgetProvider

/**
 * Changes to the profile happen only through saveProfile and clearAll, which keep the store, the
 * notification and the widgets in step.
 */
class AppState(val store: Store, private val appContext: Context) {
    var profile by mutableStateOf(store.getProfile())
        private set

    fun saveProfile(p: EmergencyProfile) {
        store.setProfile(p)
        profile = p
        PersistentNotification.sync(appContext)
        EmergencyWidgetProvider.updateAll(appContext)
    }

    fun clearAll() {
        store.clearAll()
        // Reloaded from the store rather than reset here, so the state matches whatever the store
        // returns after clearing.
        profile = store.getProfile()
        PersistentNotification.sync(appContext)
        EmergencyWidgetProvider.updateAll(appContext)
    }
}
