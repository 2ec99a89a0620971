/*
 * One filter group from the category detail response, parsed by Gson. It holds a code and name,
 * flags for whether it is a category facet, allows several selections or is selected, a priority
 * number, and its options as FacetValueModel entries from the "values" key. Unlike CategoryModel,
 * its getPossibleValues returns that list unfiltered.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FacetModel {

    @SerializedName("category")
    private boolean category;

    @SerializedName("code")
    private String code;

    @SerializedName("multiSelect")
    private boolean multiSelect;

    @SerializedName("name")
    private String name;

    @SerializedName("priority")
    private int priority;

    @SerializedName("selected")
    private boolean selected;

    @SerializedName("values")
    private ArrayList<FacetValueModel> possibleValues;


    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isCategory() {
        return category;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isSelected() {
        return selected;
    }

    public ArrayList<FacetValueModel> getPossibleValues() {
        return possibleValues;
    }

}
