// Stand-in for androidx.activity.compose (not served here): setContent keeps the content on the
// activity with LocalContext = the activity; rememberLauncherForActivityResult starts an activity
// for its result and gets that result back through the activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.atomic.AtomicInteger

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    // This only stores the content, unlike androidx, whose setContent puts it in a ComposeView as
    // the activity's content view.
    composeContent = { CompositionLocalProvider(LocalContext provides activity) { content() } }
}

private val nextRequestCode = AtomicInteger(1)

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    private val requestCode = nextRequestCode.getAndIncrement()

    fun launch(input: I) {
        activity.resultCallbacks[requestCode] = { code, data -> onResult(contract.parseResult(code, data)) }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity) { ManagedActivityResultLauncher(activity, contract) { currentOnResult.value(it) } }
}
