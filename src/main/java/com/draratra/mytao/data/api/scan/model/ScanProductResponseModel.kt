/*
 * Reply wrapping an optional scanned product, a result code and untyped error fields.
 */
package com.draratra.mytao.data.api.scan.model

class ScanProductResponseModel(
        val result: ScanProductModel? = null,
        val resultCode: Int,
        val errorCode: Any,
        val errorMsg: Any)
