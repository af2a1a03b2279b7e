/*
 * Holds the room identifier and server URL parsed from a scanned QR code.
 */
package app.sybelio.ui

data class QRData(val roomId: String, val serverUrl: String)
