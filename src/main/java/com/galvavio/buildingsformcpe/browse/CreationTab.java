/*
 * Lists the catalogue's "creation" buildings through the shared tab behaviour.
 */
package com.galvavio.buildingsformcpe.browse;

public class CreationTab extends BuildingsTabFragment {


	@Override
	protected String getBuildingType() {
		return "creation";
	}
}
