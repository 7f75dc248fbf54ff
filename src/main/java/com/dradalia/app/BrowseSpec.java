/*
 * Holds one immutable set of browse parameters (section, optional parent id and type, search text,
 * sort key and direction, genre) and converts it to and from a JSONObject. The JSON constructor
 * reads the same keys that toJson writes, so a written spec reads back with the same values.
 */
package com.dradalia.app;

import org.json.JSONException;
import org.json.JSONObject;

final class BrowseSpec {
    final String section;
    final String parentId;
    final String parentType;
    final String search;
    final String sort;
    final boolean descending;
    final String genre;

    BrowseSpec(String section, String parentId, String parentType, String search, String sort, boolean descending, String genre) {
        this.section = section;
        this.parentId = parentId;
        this.parentType = parentType;
        this.search = search;
        this.sort = sort;
        this.descending = descending;
        this.genre = genre;
    }

    /**
     * Missing keys fall back: section to "songs", search, sort and genre to "", and descending to
     * false, while parent and type stay null unless their keys are present.
     */
    BrowseSpec(JSONObject json) {
        this(
                json.optString("section", "songs"),
                json.has("parent") ? json.optString("parent") : null,
                json.has("type") ? json.optString("type") : null,
                json.optString("search"),
                json.optString("sort"),
                json.optBoolean("descending"),
                json.optString("genre")
        );
    }

    /**
     * org.json's put removes a key when given null, so a null parent or type is simply absent here
     * and the JSON constructor restores it as null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("section", section)
                .put("parent", parentId)
                .put("type", parentType)
                .put("search", search)
                .put("sort", sort)
                .put("descending", descending)
                .put("genre", genre);
    }

    /**
     * Default spec: every song sorted by "SortName" ascending, with no parent, search or genre.
     */
    static BrowseSpec songs() {
        return new BrowseSpec("songs", null, null, "", "SortName", false, "");
    }
}
