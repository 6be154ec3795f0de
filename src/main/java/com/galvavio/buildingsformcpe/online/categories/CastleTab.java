/*
 * Tab listing the online buildings stored under the "castle" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class CastleTab extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        return "castle";
    }
}
