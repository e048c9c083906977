package base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.localization.LocaleContextWrapper

/**
 * Every screen reads its texts and inflates its layouts through the localization SDK.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }
}
