// What the Kotlin Android Extensions plugin generates for connection_activity.xml, written by hand:
// each view looked up in the activity.
package kotlinx.android.synthetic.main.connection_activity

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanmenia.mapontracker.R

/**
 * Nothing is cached: each read of these properties searches the view tree again.
 */
val Activity.rootLayout: View get() = findViewById(R.id.rootLayout)
/**
 * Reading any of these before setContentView, or when the layout lacks that id, throws instead of
 * giving null, because the properties are declared non-null.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * The view found must be of the declared class, here a Button, or the read fails with a cast
 * error.
 */
val Activity.bStartTracking: Button get() = findViewById(R.id.bStartTracking)
val Activity.bStopTracking: Button get() = findViewById(R.id.bStopTracking)
val Activity.gpsStatusIcon: ImageView get() = findViewById(R.id.gpsStatusIcon)
val Activity.gpsTextStatus: TextView get() = findViewById(R.id.gpsTextStatus)
val Activity.connectionStatusIcon: ImageView get() = findViewById(R.id.connectionStatusIcon)
val Activity.connectionTextStatus: TextView get() = findViewById(R.id.connectionTextStatus)
val Activity.connectionDescription: TextView get() = findViewById(R.id.connectionDescription)
