/*
 * Lists the connection phases that the signaling and WebRTC listeners write into shared UI state.
 */
package app.sybelio.ui

enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    STREAMING,
    DISCONNECTED,
    ERROR
}
