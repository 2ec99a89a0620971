/*
 * Cross-selling reply with an optional result, a required result code and untyped error fields.
 */
package com.draratra.mytao.data.api.scan.model

class CrossSellingProductsResponseModel(
        val result: CrossSellingProductsInnerResponseModel? = null,
        val resultCode: Int,
        val errorCode: Any,
        val errorMsg: Any)
