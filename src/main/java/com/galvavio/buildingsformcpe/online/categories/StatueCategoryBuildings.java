package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Statue" category */
public class StatueCategoryBuildings extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        // Lowercase, matching the "statue" key that categoryLabel recognises.
        return "statue";
    }
    }
