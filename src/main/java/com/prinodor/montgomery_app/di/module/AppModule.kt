/*
 * Exposes the App instance as Application under the PerApplication qualifier, so injection sites
 * must request it with that qualifier.
 */
package com.prinodor.montgomery_app.di.module

import android.app.Application
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.di.scope.PerApplication
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: App) {

    @Provides
    @PerApplication
    @Singleton
    fun provideApplication(): Application = app
}
