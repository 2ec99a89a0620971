/*
 * Gson-parsed upload token reply with signed_request, key and url strings.
 */
package com.draratra.mytao.data.api.socialwall.model

class UploadTokenResponseModel(
        var signed_request: String,
        var key: String,
        var url: String
)
