package com.draratra.mytao.data.api.user.model

/**
 * As the sample shows, both flags can be false alongside an errorCode.
 */
class CardLinkModel(
    /***
     {
    "resultCode": 1,
    "result": {
    "cardFound": false,
    "matchOK": false
    },
    "errorMsg": "l'anniversaire ne correspond pas",
    "errorCode": "NO_BIRTHDATE"
    }
     ***/
    var cardFound: Boolean,
    var matchOK: Boolean
)
