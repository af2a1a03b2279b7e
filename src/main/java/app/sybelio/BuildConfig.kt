/*
 * Declares DEBUG as a compile-time constant fixed at true.
 */
package app.sybelio

object BuildConfig {
    const val DEBUG = true
}
