/*
 * Three NotesWidgetProvider subclasses whose only override is getWidgetStyle, returning the small
 * example, wide and large styles in turn.
 */
package com.dorraria.gravity

import unnamed.WidgetStyle

class NotesSmallExampleWidgetProvider : NotesWidgetProvider() {
  override fun getWidgetStyle() = WidgetStyle.GUSTO_SMALL_EXAMPLE
}

class NotesWideWidgetProvider : NotesWidgetProvider() {
  override fun getWidgetStyle() = WidgetStyle.GUSTO_WIDE
}

class NotesLargeWidgetProvider : NotesWidgetProvider() {
  override fun getWidgetStyle() = WidgetStyle.GUSTO_LARGE
}
