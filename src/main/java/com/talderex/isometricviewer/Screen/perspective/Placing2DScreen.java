/*
 * Placement screen that positions a building using a pitched, elevated camera. Toolbar level
 * changes start lowering or raising, and the refresh and rebuild actions stop them. The secondary
 * action rotates the building. Saving records the 2D preference and hands the building, level
 * range, region extent, variant, pan and yaw to TopDownPlacingScreen.
 */
package com.talderex.isometricviewer.Screen.perspective;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.PlacingScreen;
import com.talderex.isometricviewer.Screen.WorldScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownPlacingScreen;
import com.talderex.isometricviewer.View.toolbar.Toolbar2D;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.camera.PlacingCameraController;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.control.listener.Controls2D;
import com.talderex.isometricviewer.util.Assets;

public class Placing2DScreen extends PlacingScreen implements Controls2D, CameraController2.BackKeyListener {
    /**
     * Distance passed to elevate when initPlacement sets up the camera.
     */
    public static final float cameraDistance = 3000.0f;

    public Placing2DScreen(Game2 game, String buildingDir, String buildingName, int minY, int maxY, int maxRegionX, int maxRegionZ, int variant) {
        super(game, 1, Assets.getInstance().getVertexShader(), Assets.getInstance().getFragmentShader(), Assets.getInstance().getVertexShader(), Assets.getInstance().getFragmentShader(), buildingDir, buildingName, minY, maxY, maxRegionX, maxRegionZ, variant);
        // Called during construction, so a subclass override runs before that subclass's own
        // fields are initialised.
        buildBoundsModel();
    }

    public Placing2DScreen(Game2 game, String buildingDir, String buildingName, int minY, int maxY, int maxRegionX, int maxRegionZ, int variant, float panX, float panZ, float camYaw) {
        // The delegated constructor runs buildBoundsModel before the pan and yaw are stored;
        // shiftTarget then applies the start offset.
        this(game, buildingDir, buildingName, minY, maxY, maxRegionX, maxRegionZ, variant);
        this.panX = panX;
        this.panZ = panZ;
        this.rotation = camYaw;
        // shiftTarget receives the same pan values that were just stored.
        shiftTarget(panX, panZ);
    }

    @Override
    protected CameraController2 createController() {
        return new PlacingCameraController(this, this, this.camera, this.camera2, this.buildingBounds, this.center);
    }

    @Override
    protected ToolbarBase createView() {
        return new Toolbar2D();
    }

    @Override
    protected CameraControls createListener() {
        return this;
    }

    @Override
    protected void initPlacement() {
        // camera2 is reset to the default direction before it rotates around the centre by the
        // stored yaw, so the yaw is absolute rather than added to an earlier rotation.
        this.camera2.direction.set(WorldScreen.DEFAULT_DIRECTION);
        this.camera2.up.set(WorldScreen.DEFAULT_UP);
        this.camera2.rotateAround(this.center, Vector3.Y, this.rotation);
        this.controller.pitchCamera(-60.0f);
        // The pitch comes before the elevation.
        this.controller.elevate(cameraDistance);
        this.camera2.update();
    }

    @Override
    public void advance() {
        super.advance();
    }

    @Override
    public void onMinLevelChanged(int minLevel) {
        startLowering(minLevel);
    }

    @Override
    public void onMaxLevelChanged(int maxLevel) {
        startRaising(maxLevel);
    }

    @Override
    public void savePlacement() {
        Preferences pref = Gdx.app.getPreferences("dimensionPrefs");
        // The preference is flushed before the screen switch, so the 2D choice is stored when the
        // top-down screen starts.
        pref.putBoolean("placing2d", true);
        pref.flush();
        this.game.replaceScreen(new TopDownPlacingScreen(this.game, this.buildingDir, this.buildingName, this.bottomY, this.topY, this.maxChunkX, this.maxChunkZ, this.buildingVariant, this.panX, this.panZ, this.rotation));
    }

    @Override
    public void onSecondary() {
        rotateBuilding();
    }

    @Override
    public void onRefresh() {
        // Refresh ends a lowering started by onMinLevelChanged; rebuild below ends a raising.
        stopLowering();
    }

    @Override
    public void onRebuild() {
        stopRaising();
    }

    @Override
    public void onBackKey() {
        // Shows the install dialog with false; PerspectivePlacingScreen passes true.
        this.game.showInstallDialog(false);
    }

    @Override
    public void snapToGrid() {
        // Rounds each pan to the nearest multiple of 32: 47 becomes 32 and 50 becomes 64.
        this.panX = Math.round(this.panX / 32.0f) * 32;
        this.panZ = 32 * Math.round(this.panZ / 32.0f);
    }
}
