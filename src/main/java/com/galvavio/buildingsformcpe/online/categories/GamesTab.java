/*
 * Tab listing the online buildings stored under the "games" category.
 */
package com.galvavio.buildingsformcpe.online.categories;

public class GamesTab extends BuildingsTabFragment {

    @Override
    protected String getCategoryName() {
        return "games";
    }
}
