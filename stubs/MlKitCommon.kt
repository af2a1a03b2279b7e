// Stand-in for ML Kit's Barcode (see MlKitBarcode.kt): the decoded text.
package com.google.mlkit.vision.barcode.common

/**
 * Holds only rawValue, unlike ML Kit's Barcode.
 */
class Barcode(val rawValue: String?)
