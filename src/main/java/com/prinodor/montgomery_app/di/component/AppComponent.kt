/*
 * Dagger component that injects App's fields from the bindings in AppModule.
 */
package com.prinodor.montgomery_app.di.component

import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.di.module.AppModule
import dagger.Component

@Component(modules = [AppModule::class])
interface AppComponent {
    fun inject(app: App)
}
