// What the Kotlin Android Extensions plugin generates for login_activity.xml, written by hand:
// each view looked up in the activity.
package kotlinx.android.synthetic.main.login_activity

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanmenia.mapontracker.R

/**
 * Each read searches the current content view again. The type is only checked when a property is
 * read, and a mismatch then fails with a cast error.
 */
val Activity.emailLayout: TextInputLayout get() = findViewById(R.id.emailLayout)
val Activity.passwordLayout: TextInputLayout get() = findViewById(R.id.passwordLayout)
/**
 * Each input field and its TextInputLayout holder is looked up by its own id, so either one can be
 * reached without the other.
 */
val Activity.emailInput: TextInputEditText get() = findViewById(R.id.emailInput)
val Activity.passwordInput: TextInputEditText get() = findViewById(R.id.passwordInput)
val Activity.loginButton: Button get() = findViewById(R.id.loginButton)
/**
 * Like every property here it is non-null, so reading it while the layout lacks loadingLayout
 * throws rather than giving null.
 */
val Activity.loadingLayout: View get() = findViewById(R.id.loadingLayout)
val Activity.formLayout: View get() = findViewById(R.id.formLayout)
val Activity.descriptionText: TextView get() = findViewById(R.id.descriptionText)
val Activity.openWebsiteText: TextView get() = findViewById(R.id.openWebsiteText)
val Activity.partnerText: TextView get() = findViewById(R.id.partnerText)
