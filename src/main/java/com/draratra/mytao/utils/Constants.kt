/*
 * Holds the app's fixed values: six category id strings and a list of them, plus a pagination
 * number and a status code in the companion object. Nested objects hold string keys for extras,
 * cookie name prefixes with their '=' separator, keys and default JSON for stored preferences, and
 * font asset paths. Every member is a read-only val, and callers reach them by qualified name,
 * such as Constants.EXTRA.URL. The only computed value is LANGDEFAULT, which is built once, when
 * PREFS is first initialised.
 */
package com.draratra.mytao.utils

class Constants {

    /**
     * Members here are read as Constants.NAME with no instance, while the nested objects need
     * their own qualifier.
     */
    companion object {
        /**
         * TAO Custom categories
         */
        val TAO_CATEGORY_ID_BB_BOY = "taoccom_taoc_com_0dcom"
        val TAO_CATEGORY_ID_BB_GIRL = "taoccom_taoc_com_0ecom"
        val TAO_CATEGORY_ID_Birth = "taoccom_taoc_com_0ncom"
        val TAO_CATEGORY_ID_Boy = "taoccom_taoc_com_0gcom"
        val TAO_CATEGORY_ID_Girl = "taoccom_taoc_com_0fcom"
        val TAO_CATEGORY_ID_Shoes = "taoccom_taoc_com_0hcom"

        /**
         * Keeps the six ids in the order they are declared above, so a new category must be added
         * both as a val and in this list.
         */
        val TAO_CATEGORIES = listOf(
                TAO_CATEGORY_ID_BB_BOY,
                TAO_CATEGORY_ID_BB_GIRL,
                TAO_CATEGORY_ID_Birth,
                TAO_CATEGORY_ID_Boy,
                TAO_CATEGORY_ID_Girl,
                TAO_CATEGORY_ID_Shoes
        )

        val PAGINATION = 20
        /**
         * The HTTP Service Unavailable status code.
         */
        val TAO_DELESTAGE_STATUS_CODE = 503
    }

    object EXTRA {
        val DRAWABLE_FTU = "DRAWABLE_FTU"
        val CATALOG = "EXTRA_CATALOG"
        val CATEGORY = "EXTRA_CATEGORY"
        val FACET_VALUE = "EXTRA_FACET_VALUE"
        val SEARCHED_TERMS = "EXTRA_SEARCHED_TERMS"
        val SEARCHED_RESULTS_COUNT = "EXTRA_SEARCHED_RESULTS_COUNT"
        val CROSS_SELLING_CODE = "EXTRA_CROSS_SELLING_CODE"
        val CROSS_SELLING_NAME = "EXTRA_CROSS_SELLING_NAME"
        val TRACKING = "EXTRA_TRACKING"
        val PRODUCT_CODE = "PRODUCT_CODE"
        val PRODUCT = "PRODUCT"
        val SEARCH_SUGGESTION = "SEARCH_SUGGESTION"
        val STORE_NAME = "STORE_NAME"
        val STORE_URL = "STORE_URL"
        val ACCOUNT_WEB_URL = "ACCOUNT_WEB_URL"
        val ACCOUNT_WEB_TITLE = "ACCOUNT_WEB_TITLE"
        val ACCOUNT_WEB_TRACKING = "ACCOUNT_WEB_TRACKING"
        val ACCOUNT_FROM_CART = "ACCOUNT_FROM_CART"
        val PHOTO = "PHOTO"
        val FROM_CART = "FROM_CART"
        val FROM_ACCOUNT = "FROM_ACCOUNT"

        val URL = "URL"
        val TUTORIAL_STEP = "TUTORIAL_STEP"
    }

    /**
     * Each value ends with '=', the separator between a cookie's name and value, so it reads as
     * the start of a name=value pair rather than a bare name.
     */
    object COOKIES {
        val REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE="
        val ACCELERATOR_SECURE_GUID = "acceleratorSecureGUID="
        val JSESSION_ID = "JSESSIONID="
        val VARNISH_ID = "varnishID="
        val SERVER_ID = "SERVERID="
    }

    object PREFS {
        val APP_INIT_COUNTER = "app_init_counter"
        val OAUTH_AUTH_TOKEN = "oauth_auth_token"
        val OAUTH_LOGGEDIN_AUTH_TOKEN = "oauth_loggedin_auth_token"
        val OAUTH_LOGGEDIN_REFRESH_TOKEN = "oauth_loggedin_refresh_token"
        val OAUTH_LOGGEDIN_REFRESH_LAST_UPDATE = "oauth_loggedin_refresh_last_update"
        val TOKEN = "token"
        val USER = "user"
        val USER_V2 = "user_v2"
        val COUNTRY = "country"
        /**
         * JSON object with isocode, name and a boolean merchant field, kept with its mixed-case
         * name as it stands.
         */
        val COUNTRYDEFAUlT = "{\"isocode\":\"FR\",\"name\":\"France\",\"merchant\": true}"
        val LANG = "lang"
        // Default domain without its trailing slash
        val LANGDEFAULT = "{\"isocode\": \"fr\", \"name\": \"France\",\"domainName\": \"${"https://www.shop.example/".let {
            when {
                it.last() == '/' -> it.substring(0, it.length-1)
                else -> it
            }
        }}\"}"
        val HAS_SEEN_TUTORIAL = "tutorial"
        val HAS_SEEN_SCAN_TUTORIAL = "scan_tutorial"
        val LATEST_COOKIE = "latest_cookie"
        val CURRENT_COOKIE = "current_cookie"
        val LOGIN_EMAIL = "login_email"
        val LOGIN_PASSWORD = "login_password"
        val FIDELITY_CARD = "fidelity_card"
        val FIDELITY_CARD_LAST_UPDATE = "fidelity_card_update"
        val COOKIES_LAST_UPDATE = "cookies_last_update"
        val ASK_FOR_RELOGIN = "ask_for_relogin"
        val NOTIFICATION_HISTORY = "notification_history"
    }

    /**
     * Paths are relative to the app's asset root.
     */
    object AppSetting {
        val FONT = "fonts/DINCond-Medium.otf"
        val FONT_BOLD = "fonts/DINCond-Bold.otf"
    }
}
