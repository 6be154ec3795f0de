/*
 * Lists the catalogue's "builds" buildings through the shared tab behaviour.
 */
package com.galvavio.buildingsformcpe.browse;

public class BuildsTab extends BuildingsTabFragment {


	@Override
	protected String getBuildingType() {
		return "builds";
	}
}
