/*
 * Root of the parsed directions response, holding its list of routes.
 */
package com.draratra.mytao.data.api.direction.model

class DirectionModel (
    var routes: List<DirectionRoutesModel>
)
