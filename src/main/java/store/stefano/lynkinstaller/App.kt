package store.stefano.lynkinstaller

import android.app.Application
import androidx.work.Configuration

/** No manifest merger adds WorkManager's startup provider, so WorkManager starts on demand. */
class App : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
