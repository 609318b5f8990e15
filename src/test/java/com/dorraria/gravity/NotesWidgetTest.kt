/*
 * Tests the four notes widget providers through Robolectric's AppWidgetManager shadow. Notes are
 * stored as a JSON array under "notes" in notes_widget preferences. Each widget is created with
 * its provider and its style's layout, and the tests read the rendered views for texts, visibility
 * and the deep link a tap starts.
 */
package com.dorraria.gravity

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.WidgetStyle

@RunWith(RobolectricTestRunner::class)
class NotesWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Pairs each provider with the style whose layout it is created with; NotesWidgetProvider is
     * the small explanation size.
     */
    private val providers = listOf(NotesWidgetProvider::class.java to WidgetStyle.GUSTO_SMALL_EXPLANATION,
        NotesSmallExampleWidgetProvider::class.java to WidgetStyle.GUSTO_SMALL_EXAMPLE,
        NotesWideWidgetProvider::class.java to WidgetStyle.GUSTO_WIDE,
        NotesLargeWidgetProvider::class.java to WidgetStyle.GUSTO_LARGE)

    private fun store(notes: String) =
        app.getSharedPreferences("notes_widget", Context.MODE_PRIVATE).edit().putString("notes", notes).commit()

    private fun note(id: Int, word: String) = JSONObject().put("id", id).put("word", word).put("phonetic", "/$word/")
        .put("explanation", "$word means").put("example", "a $word example")

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eachSizeShowsAStoredNoteAndItsTapOpensTheCard() {
        store(JSONArray().put(note(7, "gravity")).toString())
        for ((provider, style) in providers) {
            val view = widgets.getViewFor(widgets.createWidget(provider, style.layoutRes))
            // Small sizes show one text and leave the secondary empty; the wide and large sizes
            // show the explanation and then the example.
            val (primary, secondary) = when (style) {
                WidgetStyle.GUSTO_SMALL_EXPLANATION -> "gravity means" to ""
                WidgetStyle.GUSTO_SMALL_EXAMPLE -> "a gravity example" to ""
                else -> "gravity means" to "a gravity example"
            }
            assertEquals(listOf("gravity", "/gravity/", primary, secondary), listOf(R.id.note_word, R.id.note_phonetic, R.id.note_primary, R.id.note_secondary).map { view.text(it) })
            assertEquals(View.VISIBLE to View.GONE, view.findViewById<View>(R.id.note_content).visibility to view.findViewById<View>(R.id.note_empty).visibility)
            // Only the wide layout's labels are checked.
            if (style == WidgetStyle.GUSTO_WIDE) assertEquals(listOf("释义", "例句"), listOf(view.text(R.id.explanation_label), view.text(R.id.example_label)))

            view.findViewById<View>(R.id.widget_root).performClick()
            val open = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            assertEquals("gravity://widget/vocabulary?cardId=7&style=${style.styleKey}", open.dataString)
        }
    }

    @Test
    fun noNotesOrMalformedJsonShowTheEmptyState() {
        // An empty array and unparseable JSON both lead to the empty state.
        for (notes in listOf("[]", "{not json")) {
            store(notes)
            val view = widgets.getViewFor(widgets.createWidget(NotesWidgetProvider::class.java, R.layout.widget_small))
            assertEquals(View.GONE to View.VISIBLE, view.findViewById<View>(R.id.note_content).visibility to view.findViewById<View>(R.id.note_empty).visibility)
        }
    }

    @Test
    fun theNextUpdateNeverRepeatsTheNoteShownLast() {
        store(JSONArray().put(note(1, "apple")).put(note(2, "pear")).toString())
        val id = widgets.createWidget(NotesWidgetProvider::class.java, R.layout.widget_small)
        // With two notes and ten updates, no two updates in a row may show the same word, so the
        // widget alternates between apple and pear.
        val shown = (1..10).map {
            NotesWidgetProvider.updateAllWidgets(app)
            widgets.getViewFor(id).text(R.id.note_word)
        }
        shown.zipWithNext().forEach { (before, after) -> assertNotEquals(before, after) }
    }

    @Test
    fun updateAllWidgetsRefreshesEverySize() {
        store("[]")
        // The widgets are created while the store is empty, so "orbit" can only show up through
        // the update.
        val ids = providers.map { (provider, style) -> widgets.createWidget(provider, style.layoutRes) }
        store(JSONArray().put(note(3, "orbit")).toString())
        // A single call on NotesWidgetProvider refreshes all four sizes, not only widgets of its
        // own class.
        NotesWidgetProvider.updateAllWidgets(app)
        assertEquals(List(4) { "orbit" }, ids.map { widgets.getViewFor(it).text(R.id.note_word) })
    }
}
