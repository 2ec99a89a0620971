/*
 * Holds an OAuth token response's fields as mutable properties.
 */
package com.draratra.mytao.data.api.oauth.model

data class OAuthTokenModel(
    var access_token: String,
    var token_type: String,
    var refresh_token: String,
    var expires_in: Long,
    var scope: String
)
