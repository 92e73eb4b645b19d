// Stand-in for Anko's support-v4 fragment arguments (org.jetbrains.anko:anko-support-v4-commons
// 0.10.8, not served, and written for the support library's Fragment): here on AndroidX's Fragment.
package org.jetbrains.anko.support.v4

import android.os.Bundle
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

/** Replaces the fragment's arguments with [params], each under its key with its own type. */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = Bundle().also { AnkoInternals.fillBundle(it, params, "Fragment argument") }
    return this
}
