/*
 * Records which media the device sends; while it is NONE, incoming offers are held back.
 */
package app.sybelio.ui

enum class StreamSource {
    NONE,
    CAMERA,
    SCREEN
}
