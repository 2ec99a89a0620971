/*
 * Holds five cookie values and joins them in declaration order in toString.
 */
package com.draratra.mytao.data.api.user.model

class CookieModel(
    var serverId: String? = null,
    var varnishID: String? = null,
    var springSecurityRememberMeCookie: String? = null,
    var acceleratorSecureGUID: String? = null,
    var jSessionId: String? = null
) {

    /**
     * Writes values only, no names, each followed by ";". A null field becomes the text "null", so
     * all-null gives "null;null;null;null;null;".
     */
    override fun toString(): String {
        var c = ""
        c += "$serverId;"
        c += "$varnishID;"
        c += "$springSecurityRememberMeCookie;"
        c += "$acceleratorSecureGUID;"
        c += "$jSessionId;"
        return c
    }
}
