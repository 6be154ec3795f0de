/*
 * Browse tab that only names its building type, "house", for the base class.
 */
package com.galvavio.buildingsformcpe.browse;

public class HouseFragment extends BuildingsTabFragment {
    @Override
    protected String getBuildingType() {
        return "house";
    }
}
