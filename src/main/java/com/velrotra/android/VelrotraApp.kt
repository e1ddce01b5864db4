package com.velrotra.android

import android.app.Application
import com.velrotra.android.data.ScrapeRepository
import com.velrotra.android.data.SessionStore

/** Holds the app's one session store and one repository, read by ScrapeViewModel.factory. */
class VelrotraApp : Application() {
    val sessionStore: SessionStore by lazy { SessionStore(this) }
    val repository: ScrapeRepository by lazy { ScrapeRepository(sessionStore) }
}
