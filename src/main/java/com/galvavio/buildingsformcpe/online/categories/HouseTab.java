/*
 * Tab listing the online buildings stored under the "house" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class HouseTab extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        return "house";
    }

}
