/*
 * Customer profile in which every property has a default, so it can be built with no arguments;
 * isFidCustomer defaults to false and the others to null.
 */
package com.draratra.mytao.data.api.user.model

class TaoCustomerWsDTO (
    var birthDate: String? = null,
    var firstName: String? = null,
    var isFidCustomer: Boolean? = false,
    var lastName: String? = null,
    var mail: String? = null,
    var originalUid: String? = null,
    var title: TaoTitleWsDTO? = null,
    var preferredStoreId: String? = null
)
