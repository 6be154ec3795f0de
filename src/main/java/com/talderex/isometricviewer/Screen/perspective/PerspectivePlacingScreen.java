/*
 * Variant of the 2D placing screen with a 3D toolbar and a camera placed in front of the building.
 * It reuses Placing2DScreen's state and level handling. Its controller never reports a point as
 * contained, it builds no bounds model, and its back actions go to the game's intent return, exit
 * or install dialog.
 */
package com.talderex.isometricviewer.Screen.perspective;

import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.WorldScreen;
import com.talderex.isometricviewer.View.toolbar.Placing3DView;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.camera.PlacingCameraController;
import com.talderex.isometricviewer.control.listener.Placing3DListener;

public class PerspectivePlacingScreen extends Placing2DScreen implements Placing3DListener {
    public PerspectivePlacingScreen(Game2 game, String buildingDir, String buildingName, int minY, int maxY, int maxRegionX, int maxRegionZ, int variant) {
        super(game, buildingDir, buildingName, minY, maxY, maxRegionX, maxRegionZ, variant);
    }

    @Override
    protected CameraController2 createController() {
        // The anonymous subclass makes containsPoint answer false for every point.
        return new PlacingCameraController(this, this, this.camera, this.camera2, this.buildingBounds, this.center) {
            @Override
            protected boolean containsPoint(float x, float screenY) {
                return false;
            }
        };
    }

    @Override
    protected ToolbarBase createView() {
        return new Placing3DView();
    }

    @Override
    protected void buildBoundsModel() {
    }

    @Override
    protected void initPlacement() {
        this.camera2.direction.set(WorldScreen.DEFAULT_DIRECTION);
        this.camera2.up.set(WorldScreen.DEFAULT_UP);
        this.camera2.rotateAround(this.center, Vector3.Y, this.rotation);
        // The camera sits at the building's centre X, at z 300 and at half the building's height:
        // 6 levels give y 96.
        this.camera.position.x = this.center.x;
        this.camera.position.y = (this.heightLevels * 32) / 2;
        this.camera.position.z = 300.0f;
        this.camera.update();
        this.camera2.update();
    }

    @Override
    public void onBack() {
        this.game.returnFromIntent();
    }

    @Override
    public void cancel() {
        this.game.exit();
    }

    @Override
    public void onBackKey() {
        // Passes true to the install dialog, where Placing2DScreen passes false.
        this.game.showInstallDialog(true);
    }
}
