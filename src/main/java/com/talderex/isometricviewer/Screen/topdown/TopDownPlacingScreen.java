/*
 * A placing screen seen from straight above, drawn with the 2D shaders, where the building's
 * bounds are flattened to a single layer. A saved pan and rotation can be passed in, so state
 * carries over when switching between placing screens. advance() and openPlacing2dScreen() replace
 * this screen and pass on the same building fields, pan and rotation.
 */
package com.talderex.isometricviewer.Screen.topdown;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.PlacingScreen;
import com.talderex.isometricviewer.Screen.perspective.Placing2DScreen;
import com.talderex.isometricviewer.Screen.perspective.PresetPlacingScreen;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.View.toolbar.Toolbar3D;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.camera.PlacingController;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.control.listener.Controls3D;
import com.talderex.isometricviewer.util.Assets;

public class TopDownPlacingScreen extends PlacingScreen implements Controls3D, CameraController2.BackKeyListener {

    /**
     * Height of the camera above the ground in resetCamera.
     */
    private static final float TOP_DOWN_HEIGHT = 2544;

    public TopDownPlacingScreen(Game2 game, String buildingDir, String buildingName, int minY, int maxY, int maxRegionX, int maxRegionZ, int variant) {
        // Dimension 0, with the same 2D shader pair passed for both shader parameter pairs.
        super(game, 0, Assets.getInstance().get2dVertexShader(), Assets.getInstance().get2dFragmentShader(), Assets.getInstance().get2dVertexShader(), Assets.getInstance().get2dFragmentShader(),
                buildingDir, buildingName, minY, maxY, maxRegionX, maxRegionZ, variant);
        // Keeps the x and z extents of the bounds but squashes y to 0..1 so the outline lies flat;
        // the model is then rebuilt from these bounds.
        buildingBounds.set(new Vector3(buildingBounds.min.x, 0f, buildingBounds.min.z), new Vector3(buildingBounds.max.x, 1f, buildingBounds.max.z));
        floorOffsetY = 1;
        buildBoundsModel();
        maxRadius = 25;
    }

    public TopDownPlacingScreen(Game2 game, String buildingDir, String buildingName, int minY, int maxY, int maxRegionX, int maxRegionZ, int variant, float panX, float panZ, float rotation) {
        this(game, buildingDir, buildingName, minY, maxY, maxRegionX, maxRegionZ, variant);
        // this(...) has already run buildBoundsModel with the defaults. The saved pan and rotation
        // are applied afterwards through shiftTarget.
        this.panX = panX;
        this.panZ = panZ;
        this.rotation = rotation;
        shiftTarget(panX, panZ);
    }

    @Override
    protected CameraController2 createController() {
        return new PlacingController(this, this, camera);
    }

    @Override
    protected ToolbarBase createView() {
        return new Toolbar3D();
    }

    @Override
    protected CameraControls createListener() {
        return this;
    }

    @Override
    protected void initPlacement() {
        camera2.direction.set(0.0f, 0.0f, -1.0f);
        camera2.up.set(0.0f, 1.0f, 0.0f);
        // Starting from direction (0,0,-1) and up (0,1,0), a -90 degree turn about X gives
        // direction (0,-1,0) and up (0,0,-1), so camera2 looks straight down. It is then turned
        // about center by the stored rotation.
        camera2.rotate(Vector3.X, -90f);
        camera2.rotateAround(center, Vector3.Y, rotation);
        camera2.update();
    }

    @Override
    public void advance() {
        // Pan and rotation are passed on so the next screen starts with the same placement.
        game.replaceScreen(new PresetPlacingScreen(game, buildingDir, buildingName, bottomY, topY, maxChunkX, maxChunkZ, buildingVariant, panX, panZ, rotation));
    }

    @Override
    public void openPlacing2dScreen() {
        Preferences prefs = Gdx.app.getPreferences("dimensionPrefs");
        // The flag is written and flushed before the screen is replaced.
        prefs.putBoolean("placing2d", false);
        prefs.flush();
        game.replaceScreen(new Placing2DScreen(game, buildingDir, buildingName, bottomY, topY, maxChunkX, maxChunkZ, buildingVariant, panX, panZ, rotation));
    }

    @Override
    public void onConfirm() {
        rotateBuilding();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onBackKey() {
        game.showInstallDialog(false);
    }

    @Override
    public void resetCamera() {
        camera.position.set(startPosition);
        // Keeps the start position's x and z but fixes the height, then applies the same downward
        // turn as initPlacement.
        camera.position.y = TOP_DOWN_HEIGHT;
        camera.direction.set(0.0f, 0.0f, -1.0f);
        camera.up.set(0.0f, 1.0f, 0.0f);
        camera.rotate(Vector3.X, -90f);
        camera.update();
    }
}
