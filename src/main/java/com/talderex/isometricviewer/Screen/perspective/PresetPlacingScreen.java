/*
 * Placement screen for a preset building viewed through a free camera, with the pan and yaw
 * restored from the caller. The constructor offsets the start position from the building centre by
 * the pan before building the bounds model. initPlacement then pulls the camera back and applies
 * the yaw to camera2. Raising or lowering the floor shifts the start position and both cameras by
 * 16 units, and back returns to TopDownPlacingScreen with the same state.
 */
package com.talderex.isometricviewer.Screen.perspective;

import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.PlacingScreen;
import com.talderex.isometricviewer.Screen.WorldScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownPlacingScreen;
import com.talderex.isometricviewer.View.toolbar.BuildToolbar;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.camera.CameraController;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.control.listener.BuildingControls;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.util.Assets;

public class PresetPlacingScreen extends PlacingScreen implements BuildingControls, CameraController2.BackKeyListener {
    public PresetPlacingScreen(Game2 game, String buildingDir, String buildingName, int minY, int maxY, int maxRegionX, int maxRegionZ, int variant, float panX, float panZ, float camYaw) {
        super(game, 1, Assets.getInstance().getVertexShader(), Assets.getInstance().getFragmentShader(), Assets.getInstance().getVertexShader(), Assets.getInstance().getFragmentShader(), buildingDir, buildingName, minY, maxY, maxRegionX, maxRegionZ, variant);
        this.panX = panX;
        this.panZ = panZ;
        this.rotation = camYaw;
        // The pan is subtracted from the centre in X and Z; the height already set by the base
        // class is kept.
        this.startPosition = new Vector3(this.center.x - panX, this.startPosition.y, this.center.z - panZ);
        buildBoundsModel();
    }

    // Moves the camera back far enough for the building's extent.
    private void moveCameraBack() {
        // Both candidate values are zero or negative. maxChunkX 3 and maxChunkZ 2 give -3 * 512 =
        // -1536, and bottomY 0 with topY 10 gives -320. The smaller value, -1536, is divided by
        // 1.6, so the controller receives -960.
        int maxRegion = this.maxChunkX > this.maxChunkZ ? -this.maxChunkX : -this.maxChunkZ;
        float range = maxRegion * 512;
        float frustumRange = (this.bottomY - this.topY) * 32;
        if (frustumRange < range) {
            range = frustumRange;
        }
        if (this.controller != null) {
            this.controller.translateForward(range / 1.6f, false);
        }
    }

    @Override
    protected CameraController2 createController() {
        return new CameraController(this.camera, this.camera2, this.startPosition, this);
    }

    @Override
    protected ToolbarBase createView() {
        return new BuildToolbar();
    }

    @Override
    protected CameraControls createListener() {
        return this;
    }

    @Override
    protected void initPlacement() {
        // Pulls back first. camera2 is then reset to the default direction before rotating by the
        // stored yaw, so the yaw is absolute and does not add to a previous rotation.
        moveCameraBack();
        this.camera2.direction.set(WorldScreen.DEFAULT_DIRECTION);
        this.camera2.up.set(WorldScreen.DEFAULT_UP);
        this.camera2.rotateAround(this.center, Vector3.Y, this.rotation);
        this.camera2.update();
    }

    @Override
    protected boolean lowerFloor() {
        // The shift is applied only when the base class reports that the floor moved, which keeps
        // the start position and both cameras in step with the level.
        boolean lowered = super.lowerFloor();
        if (lowered) {
            this.startPosition.y -= 16.0f;
            this.camera.position.y -= 16.0f;
            this.camera2.position.y -= 16.0f;
        }
        return lowered;
    }

    @Override
    protected boolean raiseFloor() {
        // Mirrors lowerFloor, moving everything up by 16 units on success.
        boolean raised = super.raiseFloor();
        if (raised) {
            this.startPosition.y += 16.0f;
            this.camera.position.y += 16.0f;
            this.camera2.position.y += 16.0f;
        }
        return raised;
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
    public void onRefresh() {
        stopLowering();
    }

    @Override
    public void onRebuild() {
        stopRaising();
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onBackKey() {
        // Carries the building, level range, region extent, variant, pan and yaw over, so the
        // top-down screen resumes the same placement.
        this.game.replaceScreen(new TopDownPlacingScreen(this.game, this.buildingDir, this.buildingName, this.bottomY, this.topY, this.maxChunkX, this.maxChunkZ, this.buildingVariant, this.panX, this.panZ, this.rotation));
    }
}
