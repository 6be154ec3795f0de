/*
 * Tab listing the online buildings stored under the "creation" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class CreationTab extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        return "creation";
    }
}
