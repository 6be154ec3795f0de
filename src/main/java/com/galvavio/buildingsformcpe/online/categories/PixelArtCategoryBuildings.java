package com.galvavio.buildingsformcpe.online.categories;

/** loads buildings under the "Pixel Art" category */
public class PixelArtCategoryBuildings extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        // Lowercase, matching the "pixelart" key that categoryLabel recognises.
        return "pixelart";
    }
    }
