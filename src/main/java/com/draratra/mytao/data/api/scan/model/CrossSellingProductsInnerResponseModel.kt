/*
 * Empty class with no properties, used as the cross-selling result type.
 */
package com.draratra.mytao.data.api.scan.model

class CrossSellingProductsInnerResponseModel
