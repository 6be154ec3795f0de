/*
 * Keeps the top-down camera handling of SelectingController but redirects the four pad moves to
 * the building: each scales deltaTime by BUILDING_SPEED, pans the screen's building by it and
 * returns that offset.
 */
package com.talderex.isometricviewer.camera;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.controls.RotationAware;

/**
 * Top-down placing: drags and pinches move the view as in SelectingController, while the pad
 * moves the building along the screen axes (right is +x, up is -z) instead of the camera.
 */
public class PlacingController extends SelectingController {
    /**
     * Multiplier on deltaTime for every pad move of the building.
     */
    private static final float BUILDING_SPEED = 512;
    private final RotationAware screen;

    public PlacingController(RotationAware screen, BackKeyListener backKeyListener, PerspectiveCamera camera) {
        // Callbacks are null, so taps here go unhandled.
        super(camera, null, backKeyListener);
        this.screen = screen;
    }

    private Vector3 moveBuilding(float x, float z) {
        screen.panLeft(x * BUILDING_SPEED);
        screen.panForward(z * BUILDING_SPEED);
        // The offset is written into TEMP_VECTOR; for deltaTime 0.016 strafeRight gives
        // panLeft(8.192) and returns (8.192, 0, 0).
        return TEMP_VECTOR.set(x, 0, z).scl(BUILDING_SPEED);
    }

    @Override
    protected Vector3 moveLeft(float deltaTime) {
        // Left is negative x, so deltaTime 0.5 gives panLeft(-256).
        return moveBuilding(-deltaTime, 0);
    }

    @Override
    protected Vector3 strafeRight(float deltaTime) {
        return moveBuilding(deltaTime, 0);
    }

    @Override
    protected Vector3 moveForward(float deltaTime) {
        // Forward is negative z, matching up on the screen.
        return moveBuilding(0, -deltaTime);
    }

    @Override
    protected Vector3 moveBackward(float deltaTime) {
        return moveBuilding(0, deltaTime);
    }
}
