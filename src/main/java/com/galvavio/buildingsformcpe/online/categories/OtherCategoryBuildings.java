package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Other" category */
public class OtherCategoryBuildings extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        // Lowercase, matching the "other" key that categoryLabel recognises.
        return "other";
    }

    }
