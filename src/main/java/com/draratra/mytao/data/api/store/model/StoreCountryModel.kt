/*
 * Describes a country that has stores, comparable by name.
 */
package com.draratra.mytao.data.api.store.model

class StoreCountryModel(var isocode: String? = null,
                        var zoneCode: String? = null,
                        var isHasRegion: Boolean = false,
                        var name: String = ""
) : Comparable<StoreCountryModel>{
    /**
     * String comparison is case-sensitive, so "b" sorts after "Z".
     */
    override fun compareTo(other: StoreCountryModel): Int {
        return this.name.compareTo(other.name)
    }
}
