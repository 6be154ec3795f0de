package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Unsorted" category */
public class UnsortedCategoryBuildings extends BuildingsTabFragment {

    // method to load buildings
    @Override
    protected void loadPage(int direction) {
        // Overrides the inherited page loading, always sorting by timestamp.
        registerQuery(direction, SORT_BY_TIMESTAMP);
    }

    @Override
    protected String getCategoryName() {
        // categoryLabel has no entry for this key and falls back to the unsorted label.
        return "unsorted";
    }
}
