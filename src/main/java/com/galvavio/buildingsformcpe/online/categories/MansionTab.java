/*
 * Tab listing the online buildings stored under the "mansion" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class MansionTab extends BuildingsTabFragment {
    @Override
    protected String getCategoryName() {
        return "mansion";
    }
}
