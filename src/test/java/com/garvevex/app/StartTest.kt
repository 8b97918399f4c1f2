/*
 * Launches MainActivity through the package's launcher intent, as a home screen would, and checks
 * the empty card and the notification posted at start. It then draws the window into a PNG. Native
 * graphics mode and the fixed screen qualifiers make the drawing real and give it a fixed size.
 */
package com.garvevex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Job 1, and the README's start command: the app is launched as the launcher launches it, and the
 * screen is saved to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    /**
     * An empty rule is used because ActivityScenario starts the activity itself; the rule only
     * finds Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launcherOpensTheEmptyCard() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permission is granted before launch, so the first sync can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The non-null assertion fails if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            rule.onNodeWithText("No information saved yet.").assertIsDisplayed()
            rule.onNodeWithText("Add information", substring = true).assertIsDisplayed()
            // The notification's setting reads as on until set, so it shows from the first start.
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Uses the decor view's laid-out size; a zero width or height would make
                // createBitmap throw.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target directory must
                // already exist or opening the stream throws. PNG is lossless, so the quality
                // value has no effect.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
