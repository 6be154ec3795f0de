/*
 * Lists the catalogue's "skyscraper" buildings through the shared tab behaviour.
 */
package com.galvavio.buildingsformcpe.browse;

public class SkyscraperBuildingsTab extends BuildingsTabFragment {

	@Override
	protected String getBuildingType() {
		return "skyscraper";
	}
}
