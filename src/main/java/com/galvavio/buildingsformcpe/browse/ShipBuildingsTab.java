/*
 * Lists the catalogue's "ship" buildings through the shared tab behaviour.
 */
package com.galvavio.buildingsformcpe.browse;

public class ShipBuildingsTab extends BuildingsTabFragment {


	@Override
	protected String getBuildingType() {
		return "ship";
	}

}
