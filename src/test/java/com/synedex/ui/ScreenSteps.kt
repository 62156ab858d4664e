package com.synedex.ui

import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.synedex.OxeApplication
import java.io.File

/** The system's document pickers as a user answers them: every launch picks [file]. */
fun picker(file: File) = object : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I,
                                     options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, Uri.fromFile(file))
        }
    }
}

/**
 * A screen's view models over this test's app: the activity's default factory keeps the first
 * test's Application in a static instance.
 */
class AppViewModels(app: OxeApplication) : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    override val viewModelStore = ViewModelStore()
    override val defaultViewModelProviderFactory = ViewModelProvider.AndroidViewModelFactory(app)
}
