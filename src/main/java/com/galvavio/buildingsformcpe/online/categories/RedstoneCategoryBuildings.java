package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Redstone" category */
public class RedstoneCategoryBuildings extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        // Lowercase, matching the "redstone" key that categoryLabel recognises.
        return "redstone";
    }
    }
