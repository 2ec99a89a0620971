package com.draratra.mytao.data.api.user.model

/**
 * Password reset request that carries a mutable email, which may be null.
 */
class PasswordForgottenRequestModel(var email: String?)
