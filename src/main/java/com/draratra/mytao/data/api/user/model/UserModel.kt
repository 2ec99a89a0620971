/*
 * Holds a user's identifiers, name parts, title, password, birth date and preferred store as
 * mutable, optional fields, so any subset can be filled; only title defaults to 1 instead of null.
 */
package com.draratra.mytao.data.api.user.model

import com.draratra.mytao.data.api.store.model.StoreModel

class UserModel(var uid: String? = null,
             var originalUid: String? = null,
             var displayUid: String? = null,
             var name: String? = null,
             var firstName: String? = null,
             var lastName: String? = null,
             var titleCode: String? = null,
             var title: Int? = 1,
             var titleName: String? = null,
             var password: String? = null,
             var dateOfBirth: String? = null,
             var magasinPrefere : StoreModel? = null,
             var idMagasin: String? = null)
