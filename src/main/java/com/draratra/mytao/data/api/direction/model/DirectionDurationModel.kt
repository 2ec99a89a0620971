/*
 * Duration of one leg: an optional text and a required integer value.
 */
package com.draratra.mytao.data.api.direction.model

class DirectionDurationModel (
    var text:String?=null,
    var value:Int
)
