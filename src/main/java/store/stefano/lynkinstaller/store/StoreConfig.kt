/*
 * Supplies the store API's base URL, fixed at build time in BuildConfig.
 */
package store.stefano.lynkinstaller.store

import android.content.Context
import store.stefano.lynkinstaller.BuildConfig

object StoreConfig {
    /** The store API's base URL, from the build settings (see pom.xml). */
    fun apiBase(context: Context): String = BuildConfig.STORE_API_BASE
}
