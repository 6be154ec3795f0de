/*
 * Level changes, rebuild, refresh, dismiss and advance, on top of the pad callbacks of
 * CameraControls.
 */
package com.talderex.isometricviewer.control.listener;

/** Buttons of BuildToolbar. */
public interface BuildingControls extends CameraControls {
    void onMaxLevelChanged(int maxLevel);

    void onRebuild();

    void onMinLevelChanged(int minLevel);

    void onRefresh();

    void onDismiss();

    void advance();
}
