/*
 * Scanned product data with an optional url and code, both defaulting to null.
 */
package com.draratra.mytao.data.api.scan.model

class ScanProductModel(
        val url: String? = null,
        val code: String? = null)
