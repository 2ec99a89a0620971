/*
 * Gson-parsed picture list returned by each social wall list request.
 */
package com.draratra.mytao.data.api.socialwall.model

class PicturesResponseModel(
        var pictures: ArrayList<SocialWallPhotoModel>
)
