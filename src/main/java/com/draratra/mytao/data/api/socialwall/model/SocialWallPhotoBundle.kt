package com.draratra.mytao.data.api.socialwall.model

/**
 * Groups two or three photos. The third is optional and null by default.
 */
class SocialWallPhotoBundle(var first: SocialWallPhotoModel, var second: SocialWallPhotoModel? = null, var third: SocialWallPhotoModel? = null)
