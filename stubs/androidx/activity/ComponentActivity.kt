// Stand-in for androidx.activity's ComponentActivity (not served here): keeps the Compose content
// that setContent gives, for a host to show, and hands each activity result to the launcher that
// asked for it.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /**
     * Stored only; the real class draws the content itself.
     */
    var composeContent: (@Composable () -> Unit)? = null

    internal val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    @Deprecated("Results go to the launcher that asked for them")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks.remove(requestCode)?.invoke(resultCode, data)
            ?: super.onActivityResult(requestCode, resultCode, data)
    }
}
