/*
 * Gson-parsed reply to publishPhoto, holding the stored picture.
 */
package com.draratra.mytao.data.api.socialwall.model

class PictureUploadResponseModel(
        var picture: SocialWallPhotoModel
)
