/*
 * Has the level, rebuild and refresh methods of BuildingControls without extending it; snapToGrid
 * is called by PlacingCameraController when a building drag ends.
 */
package com.talderex.isometricviewer.control.listener;

/** Buttons of Toolbar2D (perspective placing). */
public interface Controls2D extends CameraControls {
    void onMaxLevelChanged(int maxLevel);

    void onRebuild();

    void onMinLevelChanged(int minLevel);

    void onRefresh();

    void onSecondary();

    void savePlacement();

    void advance();

    void snapToGrid();
}
