/*
 * Tab listing the online buildings stored under the "city" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class CityTab extends BuildingsTabFragment {
    @Override
    protected String getCategoryName() {
        return "city";
    }
}
