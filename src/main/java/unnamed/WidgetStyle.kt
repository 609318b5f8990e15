package unnamed

import android.content.Context
import com.dorraria.gravity.R

/**
 * The widget sizes: each with its layout, icon and key (in the widget's deep link), and the texts it
 * shows for a note. The small ones show the explanation or the example, as their name says; the wide
 * and large ones show both.
 */
enum class WidgetStyle(
  val layoutRes: Int,
  val iconRes: Int,
  val styleKey: String,
  private val showsExplanation: Boolean,
  private val showsExample: Boolean,
) {
  GUSTO_SMALL_EXPLANATION(R.layout.widget_small, R.drawable.widget_icon_explanation, "small_explanation", true, false),
  GUSTO_SMALL_EXAMPLE(R.layout.widget_small, R.drawable.widget_icon_example, "small_example", false, true),
  GUSTO_WIDE(R.layout.widget_wide, R.drawable.widget_icon_wide, "wide", true, true),
  GUSTO_LARGE(R.layout.widget_large, R.drawable.widget_icon_large, "large", true, true),
  ;

  fun primaryText(context: Context, note: WidgetNote): String = if (showsExplanation) note.explanation else note.example

  fun secondaryText(context: Context, note: WidgetNote): String =
    if (showsExplanation && showsExample) note.example else ""
}
