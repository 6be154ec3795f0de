package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Ship" category */
public class ShipCategoryBuildings extends BuildingsTabFragment{

    @Override
    protected String getCategoryName() {
        // Lowercase, matching the "ship" key that categoryLabel recognises.
        return "ship";
    }
    }
