/*
 * Wraps an optional user result with a required status code and an optional error message.
 */
package com.draratra.mytao.data.api.user.model

class UserResponseModel(var result: UserModel? = null, var resultCode: Int, var errorMsg: String? = null) {
}
