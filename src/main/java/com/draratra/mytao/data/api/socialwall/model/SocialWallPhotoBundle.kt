package com.draratra.mytao.data.api.socialwall.model

/**
 * Groups one to three photos. The second and third are optional and null by default.
 */
class SocialWallPhotoBundle(var first: SocialWallPhotoModel, var second: SocialWallPhotoModel? = null, var third: SocialWallPhotoModel? = null)
