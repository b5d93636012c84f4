/*
 * UI tests that run MainActivity under Robolectric against StubServer. Each test starts the
 * server, clears lifecycle's cached view model factory and empties the history. Images come from
 * StubImages.jpeg, built from a text of name or "name|condition". Tests pick them by answering the
 * activity's recorded GetContent request. They then wait for text to appear and check what
 * HistoryRepository saved. The compose rule is empty because each test launches the activity
 * itself, so history can be seeded before the launch.
 */
package com.syvozo.yardsaleevaluator

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvozo.yardsaleevaluator.data.local.HistoryEntity
import com.syvozo.yardsaleevaluator.data.model.AnalysisResult
import com.syvozo.yardsaleevaluator.data.model.SearchProvider
import com.syvozo.yardsaleevaluator.data.repository.HistoryRepository
import com.syvozo.yardsaleevaluator.data.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubImages
import stubs.StubServer

/** The app's jobs, run through MainActivity against the stand-ins in stubs/. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A fresh Application for each test, which is why setUp clears the cached factory.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a new HistoryRepository on the current Application.
     */
    private val history get() = HistoryRepository(app)
    /**
     * Set by launch(); every test must call launch, because tearDown closes it unconditionally.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val headphones = "Sony WH-1000XM4 Headphones"
    /** Listings 10-13 match it; listing 10's image is gone, so 11 and 12 are 2 of the 3 compared. */
    private val gameBoy = "Nintendo Game Boy Color"

    @Before
    fun setUp() {
        StubServer.start()
        // Each test has a new Application, which lifecycle's shared view model factory would not see.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The database outlives a test here, so each one starts from an empty history.
        runBlocking { history.deleteAll() }
    }

    @After
    fun tearDown() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Ten seconds, because results appear only after the network calls on background threads
     * complete.
     */
    private fun waitForText(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /** The saved history, once the evaluation's save has landed. */
    private fun savedEntry(): HistoryEntity {
        // Polls the flow's first emission until the save shows up; single() then also asserts that
        // exactly one entry was saved.
        compose.waitUntil(5_000) { runBlocking { history.getAllHistory().first() }.isNotEmpty() }
        return runBlocking { history.getAllHistory().first().single() }
    }

    /** Picks an image in the system picker, as a user would from the gallery button. */
    private fun pick(image: ByteArray) {
        // Written to the cache directory, so a file Uri can stand as the picked image.
        val file = File(app.cacheDir, "picked.jpg").apply { writeBytes(image) }
        compose.onNodeWithText("Gallery").performClick()
        // Robolectric records the GetContent launch instead of opening a picker. The test checks
        // that the action is GET_CONTENT, then returns RESULT_OK with the file Uri, which reaches
        // MainScreen's gallery callback.
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun nextViewedUrl(): String {
        var url = ""
        // Takes the next activity that Robolectric recorded as started and returns its data Uri;
        // MainScreen opens listings through ACTION_VIEW.
        scenario.onActivity { url = shadowOf(it).nextStartedActivity.data.toString() }
        return url
    }

    /**
     * Saves straight through the repository, skipping the UI, then reads the entry back by name to
     * get its generated id and thumbnail path.
     */
    private fun saveEntry(name: String, image: ByteArray?, watchers: Int = 30, listings: Int = 4) = runBlocking {
        // The 20.0 and matchScore 50 here are the "$20.00" and "50%" that
        // historyDetailShowsBoxesAndOpensSearch expects.
        history.saveResult(AnalysisResult(name, 10.0, 30.0, 20.0, watchers, listings, matchScore = 50), image)
        history.getAllHistory().first().first { it.itemName == name }
    }

    @Test
    fun startShowsMainScreenAndCameraFailureShowsError() {
        // At first CAMERA is not granted, so no preview or camera is started and the results show
        // their starting text.
        launch()
        compose.onNodeWithText("Take a photo to get started").assertIsDisplayed()
        compose.onNodeWithText("Capture").assertIsDisplayed()
        scenario.close()
        // With the camera allowed, CameraX finds no camera here and the app shows its error state.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        waitForText("Unable to analyze")
    }

    @Test
    fun captureWithoutCameraEndsInError() {
        launch()
        // Without the permission the AndroidView never composes, startCamera never runs and
        // imageCapture stays null. capturePhoto then throws "Camera not started", which ends in
        // the error state.
        compose.onNodeWithText("Capture").performClick()
        waitForText("Unable to analyze")
    }

    @Test
    fun pickedImageIsEvaluatedWithGeminiAndSaved() {
        launch()
        pick(StubImages.jpeg("$headphones|Good - light wear"))
        waitForText(headphones)
        // Listings 1-4 match the words; the case's image is filtered out: 3 of 4 match.
        compose.onNodeWithText("75%").assertIsDisplayed()
        compose.onNodeWithText("40").assertIsDisplayed()
        compose.onNodeWithText("$119.99").assertIsDisplayed()
        compose.onNodeWithText("$263.25").assertIsDisplayed()
        val saved = savedEntry()
        assertEquals(headphones, saved.itemName)
        assertEquals(75, saved.matchScore)
        // The picked image's bytes are saved as a thumbnail file alongside the entry.
        assertEquals(true, saved.thumbnailPath?.let { File(it).exists() })
    }

    @Test
    fun listingWhoseImageFailsToDownloadIsLeftOutOfTheMatch() {
        launch()
        pick(StubImages.jpeg(gameBoy))
        waitForText(gameBoy)
        // 2 of the 3 compared listings give 66 rather than 67, so the percentage is truncated, not
        // rounded.
        compose.onNodeWithText("66%").assertIsDisplayed()
        compose.onNodeWithText("Lowest").performClick()
        // Lowest opens the cheapest kept listing, 11, whose image downloaded.
        assertEquals("http://127.0.0.1:8089/itm/11", nextViewedUrl())
        assertEquals(36, savedEntry().watcherCount)
    }

    @Test
    fun searchByImageChosenInSettingsIsUsedNext() {
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText(SearchProvider.GEMINI.description).assertIsDisplayed()
        // The choice is saved on the tap itself; the next line checks storage before leaving
        // Settings.
        compose.onNodeWithText(SearchProvider.SEARCH_BY_IMAGE.displayName).performClick()
        assertEquals(SearchProvider.SEARCH_BY_IMAGE, SettingsRepository(app).getSearchProvider())
        compose.onNodeWithContentDescription("Back").performClick()
        pick(StubImages.jpeg(headphones))
        // In this mode the title is the lowercased item name.
        waitForText(headphones.lowercase())
        // eBay's prices of all four listings: 14.99 to 175.50, no match score.
        compose.onNodeWithText("$14.99").assertIsDisplayed()
        compose.onNodeWithText("$175.50").assertIsDisplayed()
        compose.onNodeWithText("--").assertIsDisplayed()
        assertEquals(4, savedEntry().itemCount)
    }

    @Test
    fun failedIdentificationShowsUnableToAnalyze() {
        launch()
        pick("not an image".toByteArray())
        waitForText("Unable to analyze")
        // The failed run saved nothing.
        assertEquals(0, runBlocking { history.getAllHistory().first().size })
    }

    @Test
    fun resultBoxesOpenEbay() {
        launch()
        pick(StubImages.jpeg(headphones))
        waitForText(headphones)
        compose.onNodeWithText("Lowest").performClick()
        // Lowest opens the cheapest listing's own page, listing 2.
        assertEquals("http://127.0.0.1:8089/itm/2", nextViewedUrl())
        compose.onNodeWithText("Listings").performClick()
        // Listings opens an eBay search for the item name, with its spaces encoded as %20.
        assertEquals("https://www.ebay.com/sch/i.html?_nkw=Sony%20WH-1000XM4%20Headphones", nextViewedUrl())
    }

    @Test
    fun detailedAnalysisShowsInSheetAndDismisses() {
        launch()
        pick(StubImages.jpeg("$headphones|Fair - scuffed band"))
        waitForText(headphones)
        compose.onNodeWithText("Details").performClick()
        // The condition after '|' in the image's text comes back as the Condition field.
        waitForText("Fair - scuffed band")
        compose.onNodeWithText("$119.99-$175.50").assertIsDisplayed()
        // Back closes the sheet, not the activity, and its text then leaves the screen.
        Espresso.pressBack()
        compose.waitUntilDoesNotExist(hasText("Fair - scuffed band"), 5_000)
    }

    /**
     * Native graphics mode lets BitmapFactory decode real pixels, so thumbnail files give real
     * bitmaps in the rows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun historyListsNewestFirstOpensDeletesAndClears() {
        val old = saveEntry("Pyrex Mixing Bowl", StubImages.jpeg("Pyrex Mixing Bowl"))
        saveEntry("Roku Express Streaming Stick", null)
        // Saved second, it lists first: the DAO orders by timestamp and then id, both descending,
        // so even an equal timestamp puts it on top.
        assertEquals("Roku Express Streaming Stick", runBlocking { history.getAllHistory().first().first().itemName })
        openDetail(old)
        // An entry saved with the default 30 watchers labels its average Warm.
        waitForText("Avg (Warm)")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Pyrex Mixing Bowl")
        compose.onNodeWithContentDescription("Delete Pyrex Mixing Bowl").performClick()
        compose.waitUntilDoesNotExist(hasText("Pyrex Mixing Bowl"), 5_000)
        // Deleting the entry also removed its thumbnail file.
        assertFalse(File(old.thumbnailPath!!).exists())
        compose.onNodeWithText("Clear All").performClick()
        waitForText("No evaluations yet")
    }

    private fun openDetail(entry: HistoryEntity) {
        launch()
        compose.onNodeWithContentDescription("History").performClick()
        waitForText(entry.itemName)
        compose.onNodeWithText(entry.itemName).performClick()
        // Waiting for "Watchers" confirms that the detail screen, not the list, is showing.
        waitForText("Watchers")
    }

    @Test
    fun historyDetailShowsBoxesAndOpensSearch() {
        openDetail(saveEntry("Pyrex Mixing Bowl", null, watchers = 1, listings = 4))
        // One watcher labels the average Cold, where 30 gave Warm.
        compose.onNodeWithText("Avg (Cold)").assertIsDisplayed()
        compose.onNodeWithText("$20.00").assertIsDisplayed()
        compose.onNodeWithText("50%").assertIsDisplayed()
        compose.onNodeWithText("Highest").performClick()
        assertEquals("https://www.ebay.com/sch/i.html?_nkw=Pyrex%20Mixing%20Bowl", nextViewedUrl())
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Clear All")
    }

    @Test
    fun historyDetailRefreshesFromEbay() {
        val entry = saveEntry(gameBoy, StubImages.jpeg(gameBoy))
        openDetail(entry)
        // Refresh searches eBay again for the saved name and rewrites the stored entry, which the
        // lines below read back by id.
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("66%")
        compose.onNodeWithText("$120.00").assertIsDisplayed()
        val stored = runBlocking { history.getById(entry.id)!! }
        // Only the two listings whose images matched are counted, and the stored watcher count is
        // 36, the same total the picked-image test saved.
        assertEquals(2, stored.itemCount)
        assertEquals(36, stored.watcherCount)
    }

    @Test
    fun historyDetailShowsDetailedAnalysis() {
        openDetail(saveEntry(headphones, StubImages.jpeg("$headphones|Like new")))
        // History detail can run the same detailed analysis as the main screen, from the saved
        // thumbnail.
        compose.onNodeWithContentDescription("Detailed Analysis").performClick()
        waitForText("Like new")
        compose.onNodeWithText("Search Query").assertIsDisplayed()
    }
}
