/*
 * Drives the real screens of MainActivity through Compose test nodes, then checks the results in
 * the Store, the Robolectric notification shadow and the widget shadow. saveCard fills one
 * standard card that most tests reuse, and savedSummary is the summary text that card should
 * produce. Some tests also write to the Store directly, to test paths that bypass the screens.
 */
package com.garvevex.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevex.app.data.EmergencyContact
import com.garvevex.app.data.Store
import com.garvevex.app.widget.EmergencyWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2 to 9 of the app, driven through its real screens. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Launches MainActivity before each test. The Store below uses the same application context,
     * so it reads what the screens saved.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(app)

    /**
     * Takes the index-th node whose text contains the given text. Scrolling first brings form
     * fields that are off screen into view before the click.
     */
    private fun click(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text, substring = true)[index].performScrollTo().performClick()

    /**
     * Matches the label exactly, and the index picks among fields that repeat for each contact,
     * such as the second Name field.
     */
    private fun type(label: String, text: String, index: Int = 0) =
        rule.onAllNodesWithText(label)[index].performScrollTo().performTextInput(text)

    /**
     * Fails when no node, or more than one node, has exactly this text.
     */
    private fun exists(text: String) = rule.onNodeWithText(text).assertExists()

    /** Fills the form with one contact, one removed contact and one blank contact, and saves. */
    private fun saveCard() {
        click("Add information")
        type("Full name", "  Mary Smith ")
        click("O+")
        type("Allergies", "Penicillin")
        type("Regular medications (one per line)", "Aspirin\nInsulin")
        type("Medical conditions & notes", " Diabetes")
        type("Name", "John")
        type("Relationship", "Son")
        type("Phone number", " 555 0100 ")
        click("Add another contact")
        type("Name", "Old", 1)
        click("Add another contact")
        // Index 1 is the second contact's button, so Old is removed. The blank third contact stays
        // in the form, to be dropped when the card is saved.
        click("Remove this contact", 1)
        click("Save emergency card")
    }

    /**
     * Gives null both when nothing is posted and when more than one notification is posted.
     */
    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()

    /**
     * Calling toString on a null CharSequence gives the string "null", so a missing notification
     * fails the comparison instead of throwing.
     */
    private fun title() = notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun summary() = notification()?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

    /**
     * The summary of the card saveCard fills in: two medications become "Aspirin +1 more", and
     * neither the full name nor the Diabetes note appears.
     */
    private val savedSummary = "Blood type: O+\nAllergies: Penicillin\nMedications: Aspirin +1 more\nCall: John (Son)  555 0100"

    /**
     * getViewFor returns the view inflated for that widget id; the non-null assertion fails the
     * test if the view id is absent.
     */
    private fun widgetView(id: Int, viewId: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<View>(viewId)!!

    private fun widgetText(id: Int, viewId: Int = R.id.widget_name) = (widgetView(id, viewId) as TextView).text.toString()

    /**
     * Granting matters only on Android 13 and later, where hasPermission checks it.
     */
    private fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun saveShowsEachSection() {
        saveCard()
        assertEquals("Emergency card saved", ShadowToast.getTextOfLatestToast())
        listOf("Mary Smith", "O+", "Penicillin", "•  Aspirin", "•  Insulin", "Diabetes", "John").forEach(::exists)
        rule.onNodeWithText("Old").assertDoesNotExist()
        rule.onNodeWithText("Edit information", substring = true).assertExists()
        // The phone is stored exactly as typed, spaces included, and the blank and removed
        // contacts are gone.
        assertEquals(listOf(EmergencyContact("John", "Son", " 555 0100 ")), store.getProfile().contacts)
        click("Edit information")
        // Choosing Unknown stores an empty blood type, so the O+ text disappears from the card.
        click("Unknown")
        click("Save emergency card")
        rule.onNodeWithText("O+").assertDoesNotExist()
        assertEquals("", store.getProfile().bloodType)
        exists("Mary Smith")
    }

    @Test
    fun newActivityReadsTheSavedCard() {
        saveCard()
        // Recreating destroys the activity and builds it again, so the card must come back from
        // the Store, not from memory.
        rule.activityRule.scenario.recreate()
        exists("Mary Smith")
        exists("•  Insulin")
    }

    @Test
    fun callOpensTheDialerWithTheTrimmedNumber() {
        saveCard()
        click("Call")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The number reaches the dialer with its outer spaces trimmed.
        assertEquals("tel:555 0100", intent.data.toString())
    }

    @Test
    fun backArrowsAndBackKeyReturnToTheCard() {
        click("Help & settings")
        rule.onNodeWithContentDescription("Back").performClick()
        exists("No information saved yet.")
        click("Help & settings")
        exists("Settings")
        Espresso.pressBack()
        exists("No information saved yet.")
        click("Add information")
        type("Full name", "Mary")
        // Leaving the form by the back arrow, and then by the back key, after typing a name must
        // not save it; the profile stays empty.
        rule.onNodeWithContentDescription("Back").performClick()
        click("Add information")
        type("Full name", "Mary")
        Espresso.pressBack()
        exists("No information saved yet.")
        assertTrue(store.getProfile().isEmpty)
    }

    @Test
    fun notificationFollowsSavesAndTheSwitch() {
        allowNotifications()
        saveCard()
        assertEquals("Mary Smith", title())
        assertEquals(savedSummary, summary())
        // The pending intent's saved intent must target MainActivity.
        val open = shadowOf(notification()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        click("Help & settings")
        // onNode needs exactly one toggleable node on the settings screen. Turning it off must
        // cancel the notification at once.
        rule.onNode(isToggleable()).performClick()
        assertEquals(null, notification())
        assertEquals(false, store.persistentNotificationEnabled)
        rule.onNode(isToggleable()).performClick()
        assertEquals("Mary Smith", title())
        assertEquals(savedSummary, summary())
    }

    @Test
    fun grantingThePermissionShowsTheNotification() {
        click("Help & settings")
        click("Allow notifications")
        // The permission request is captured, and the grant is made in the shadow before the
        // result is delivered. hasPermission checks the real permission state, not the result
        // array.
        val request = shadowOf(rule.activity).lastRequestedPermission
        allowNotifications()
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Lets the screen recompose so that the Allow button can disappear.
        rule.waitForIdle()
        assertEquals("Notifications allowed", ShadowToast.getTextOfLatestToast())
        // No profile is saved, so the title falls back to the app name.
        assertEquals("Emergency Card", title())
        rule.onNodeWithText("Allow notifications").assertDoesNotExist()
    }

    @Test
    fun widgetShowsTheCardAndFollowsSavesAndRefresh() {
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
        // Checks that the manifest registers the provider for update broadcasts, with its widget
        // info metadata.
        val receiver = app.packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(EmergencyWidgetProvider::class.java.name, receiver.name)
        assertEquals(R.xml.emergency_widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget calls onUpdate, so an empty store shows the app name.
        val placedFirst = widgets.createWidget(EmergencyWidgetProvider::class.java, R.layout.widget_emergency)
        assertEquals("Emergency Card", widgetText(placedFirst))
        saveCard()
        // Saving must redraw a widget placed earlier, and a widget placed later draws from the
        // Store.
        assertEquals("Mary Smith", widgetText(placedFirst))
        val placedLater = widgets.createWidget(EmergencyWidgetProvider::class.java, R.layout.widget_emergency)
        assertEquals(savedSummary, widgetText(placedLater, R.id.widget_summary))
        widgetView(placedLater, R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Writes to the Store directly, past the screens, so only the Refresh button can bring the
        // widget up to date.
        store.setProfile(store.getProfile().copy(fullName = "Mary Jones"))
        click("Help & settings")
        click("Refresh widget")
        assertEquals("Widget refreshed", ShadowToast.getTextOfLatestToast())
        assertEquals("Mary Jones", widgetText(placedFirst))
    }

    @Test
    fun deleteAsksThenClearsEverything() {
        allowNotifications()
        saveCard()
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EmergencyWidgetProvider::class.java, R.layout.widget_emergency)
        click("Help & settings")
        // Switches the notification off first, which lets the test check that deleting turns the
        // setting back on.
        rule.onNode(isToggleable()).performClick()
        click("Delete all information")
        // Cancel must leave the saved data in place.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals("Mary Smith", store.getProfile().fullName)
        click("Delete all information")
        rule.onNodeWithText("Delete").performClick()
        assertEquals("All information deleted", ShadowToast.getTextOfLatestToast())
        exists("No information saved yet.")
        assertTrue(store.getProfile().isEmpty)
        assertTrue(store.persistentNotificationEnabled)
        // After deleting, the notification and the widget both show the app name, because the
        // profile is empty again.
        assertEquals("Emergency Card", title())
        assertEquals("Emergency Card", widgetText(widget))
    }
}
