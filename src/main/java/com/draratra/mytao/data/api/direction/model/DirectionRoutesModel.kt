/*
 * One route, holding its list of legs in order.
 */
package com.draratra.mytao.data.api.direction.model

class DirectionRoutesModel (
    var legs: List<DirectionLegsModel>
)
