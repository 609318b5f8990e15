/*
 * Renders vocabulary note widgets from a JSON array saved in the "notes_widget" preferences file.
 * Each redraw picks a random note for that widget and avoids the note shown last time, whose ID is
 * remembered per widget ID. The open getWidgetStyle decides layout, texts and icon, and
 * updateAllWidgets refreshes every placed widget of four provider classes with their paired
 * styles. Tapping a widget opens MainActivity through a deep link that carries the note ID and
 * style key.
 */
package com.dorraria.gravity

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import unnamed.WidgetNote
import unnamed.WidgetStyle

open class NotesWidgetProvider : AppWidgetProvider() {

    open fun getWidgetStyle(): WidgetStyle = WidgetStyle.GUSTO_SMALL_EXPLANATION

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val style = getWidgetStyle()
        appWidgetIds.forEach { appWidgetId ->
            updateWidgetView(context, appWidgetManager, appWidgetId, style)
        }
    }

    /**
     * Resizing also redraws the widget, and that redraw picks a new note through loadNextNote
     * instead of keeping the current one.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        val style = getWidgetStyle()
        updateWidgetView(context, appWidgetManager, appWidgetId, style)
    }

    companion object {
        /**
         * Unreadable or missing JSON is treated as an empty array, and an empty array yields a
         * default WidgetNote().
         */
        private fun loadNextNote(context: Context, widgetId: Int): WidgetNote {
            val prefs = context.getSharedPreferences("notes_widget", Context.MODE_PRIVATE)
            val json = prefs.getString("notes", "[]")
            val array = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
            if (array.length() == 0) {
                return WidgetNote()
            }

            val lastId = prefs.getInt("last_shown_note_id_$widgetId", 0)
            // Indices whose id equals the last shown id are excluded, and if that leaves nothing
            // every index is allowed again. With ids [3, 5, 7] and last id 5, indices 0 and 2 are
            // candidates. With a single note, that note is shown again. Because the default last
            // id is 0, a note with id 0, or with no id (optInt reads it as 0), is skipped on the
            // first draw when other notes exist.
            val candidates = (0 until array.length())
                .filter { index ->
                    val obj = array.optJSONObject(index)
                    obj?.optInt("id") != lastId
                }
                .ifEmpty { (0 until array.length()).toList() }
            val randomIndex = candidates.random()
            // A candidate that is not a JSON object passes the filter but ends here with a default
            // note. Missing text fields come back from optString as empty strings, so a note
            // without "word" renders as the empty state.
            val noteObj = array.optJSONObject(randomIndex) ?: return WidgetNote()
            val note = WidgetNote(
                id = noteObj.optInt("id"),
                word = requireNotNull(noteObj.optString("word")),
                phonetic = requireNotNull(noteObj.optString("phonetic")),
                explanation = requireNotNull(noteObj.optString("explanation")),
                example = requireNotNull(noteObj.optString("example")),
            )

            // Saved per widget ID with apply(), so each widget tracks its own last note
            // independently.
            prefs.edit().putInt("last_shown_note_id_$widgetId", note.id).apply()

            return note
        }

        /**
         * Each provider class is paired with a style here rather than asking the class. IDs from
         * all four classes are collected before any widget is redrawn, and a class with no placed
         * widgets adds nothing.
         */
        fun updateAllWidgets(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val widgetTargets = listOf(
                NotesWidgetProvider::class.java to WidgetStyle.GUSTO_SMALL_EXPLANATION,
                NotesSmallExampleWidgetProvider::class.java to WidgetStyle.GUSTO_SMALL_EXAMPLE,
                NotesWideWidgetProvider::class.java to WidgetStyle.GUSTO_WIDE,
                NotesLargeWidgetProvider::class.java to WidgetStyle.GUSTO_LARGE,
            )

            val allIds = widgetTargets.flatMap { (provider, style) ->
                mgr.getAppWidgetIds(ComponentName(context, provider)).map { it to style }
            }

            for ((id, style) in allIds) {
                updateWidgetView(context, mgr, id, style)
            }
        }

        private fun updateWidgetView(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            style: WidgetStyle,
        ) {
            val views = RemoteViews(context.packageName, style.layoutRes)
            val note = loadNextNote(context, appWidgetId)
            // The empty state depends on the word alone: a note with an empty word hides
            // note_content and shows note_empty.
            val empty = note.word.isEmpty()

            views.setTextViewText(R.id.note_word, note.word)
            views.setTextViewText(R.id.note_phonetic, note.phonetic)
            views.setTextViewText(R.id.note_primary, style.primaryText(context, note))
            views.setTextViewText(R.id.note_secondary, style.secondaryText(context, note))
            views.setImageViewResource(R.id.note_icon, style.iconRes)

            // Only the wide layout has its two section labels set from string resources.
            if (style == WidgetStyle.GUSTO_WIDE) {
                views.setTextViewText(R.id.explanation_label, context.getString(R.string.explanation_label))
                views.setTextViewText(R.id.example_label, context.getString(R.string.example_label))
            }

            views.setViewVisibility(R.id.note_content, if (empty) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.note_empty, if (empty) View.VISIBLE else View.GONE)

            val openIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                // For note id 12, the URI is
                // <scheme>://widget/vocabulary?cardId=12&style=<styleKey>, with the scheme taken
                // from the deep_link_scheme string.
                data = Uri.parse(
                    context.getString(R.string.deep_link_scheme) + "://widget/vocabulary?cardId=${note.id}&style=${style.styleKey}",
                )
                // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity forward
                // instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Every widget uses request code 0, but PendingIntents are also told apart by the
            // intent's data URI, so each distinct note and style URI gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes an existing match, and FLAG_IMMUTABLE stops receivers
            // from altering the intent.
            val pendingOpen = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingOpen)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
