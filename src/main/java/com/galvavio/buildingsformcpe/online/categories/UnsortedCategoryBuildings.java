package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Unsorted" category */
public class UnsortedCategoryBuildings extends BuildingsTabFragment {

    // method to load buildings
    @Override
    protected void loadPage(int pageNo) {
        // Overrides the inherited page loading, always passing 1 with the page number.
        registerQuery(pageNo, 1);
    }

    @Override
    protected String getCategoryName() {
        // categoryLabel has no entry for this key and falls back to the unsorted label.
        return "unsorted";
    }
}
