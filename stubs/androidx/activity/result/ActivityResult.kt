// Stand-in for androidx.activity.result.ActivityResult (not served here).
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
