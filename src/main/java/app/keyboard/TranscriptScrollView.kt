package app.keyboard

import android.content.Context
import android.widget.ScrollView

/** The bar's scrolling transcript area. */
class TranscriptScrollView(context: Context) : ScrollView(context)
