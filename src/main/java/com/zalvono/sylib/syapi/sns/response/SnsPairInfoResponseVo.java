/*
 * Pair-info reply carrying a name and a list of categories; a missing list counts as empty.
 */
package com.zalvono.sylib.syapi.sns.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnsPairInfoResponseVo extends SnsResponseVo {
    private String name;
    private List<String> categories;

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return categories != null ? categories.isEmpty() : true;
    }

    public List<String> getCategories() {
        // Returns a copy, so callers cannot change the stored list; with no list, it returns an
        // immutable empty list.
        return categories != null ? new ArrayList<>(categories):Collections.<String>emptyList();
    }
}
