/*
 * Browse tab that only names its building type, "games", for the base class.
 */
package com.galvavio.buildingsformcpe.browse;

public class GamesFragment extends BuildingsTabFragment {
    @Override
    protected String getBuildingType() {
        return "games";
    }
}
