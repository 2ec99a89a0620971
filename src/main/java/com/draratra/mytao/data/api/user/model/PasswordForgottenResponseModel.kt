package com.draratra.mytao.data.api.user.model

/**
 * Holds an integer result and an error message that defaults to null.
 */
class PasswordForgottenResponseModel (var result: Int, var errorMsg: String? = null)
