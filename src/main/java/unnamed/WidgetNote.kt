package unnamed

/** A vocabulary note as the widgets show it; the default is the empty note (no word). */
data class WidgetNote(
  val id: Int = 0,
  val word: String = "",
  val phonetic: String = "",
  val explanation: String = "",
  val example: String = "",
)
