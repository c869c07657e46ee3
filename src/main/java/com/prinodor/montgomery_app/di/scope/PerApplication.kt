/*
 * Runtime-retained Dagger qualifier that separates the Application binding from unqualified ones.
 */
package com.prinodor.montgomery_app.di.scope

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PerApplication {
}
