/*
 * One route leg, which carries only its duration.
 */
package com.draratra.mytao.data.api.direction.model

class DirectionLegsModel (
    var duration: DirectionDurationModel
)
