package com.galvavio.buildingsformcpe.browse;

/**
 * Only supplies the type key; everything else comes from BuildingsTabFragment.
 */
public class PixelArtFragment extends BuildingsTabFragment {
    @Override
    protected String getBuildingType() {
        return "pixelart";
    }
}
