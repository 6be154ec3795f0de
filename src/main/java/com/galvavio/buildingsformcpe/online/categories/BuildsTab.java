/*
 * Tab listing the online buildings stored under the "builds" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class BuildsTab extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        return "builds";
    }
}
