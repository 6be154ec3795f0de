/*
 * Category tab that lists buildings stored under "skyscraper".
 */
package com.galvavio.buildingsformcpe.online.categories;

public class SkyscraperCategoryBuildings extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        return "skyscraper";
    }

}
