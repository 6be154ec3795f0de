/*
 * Turns the yaw and pitch of CameraController2 into orbits of the first camera around target,
 * while camera2, when present, only turns in place by the same angles. Pinches go to handlePinch
 * and are reported as handled.
 */
package com.talderex.isometricviewer.camera;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * Drags orbit the camera around a target and pinches zoom towards it. A second camera, whose
 * position its screen derives from the first one, turns its view by the same angles.
 */
public class CameraController extends CameraController2 {
    protected final PerspectiveCamera camera2;
    /**
     * Held by reference, so when a caller passes a camera's own position vector the orbit centre
     * moves with that camera.
     */
    protected final Vector3 target;

    public CameraController(PerspectiveCamera camera, Vector3 target, BackKeyListener backKeyListener) {
        // Without a second camera, camera2 stays null and both rotate methods skip it.
        this(camera, null, target, backKeyListener);
    }

    public CameraController(PerspectiveCamera camera, PerspectiveCamera camera2, Vector3 target, BackKeyListener backKeyListener) {
        super(camera, backKeyListener);
        this.camera2 = camera2;
        this.target = target;
    }

    @Override
    protected void rotateYaw(PerspectiveCamera camera, float deltaX) {
        rotateYawAround(camera, target, deltaX);
        // camera2 turns about the world Y axis in place, not around target.
        if (camera2 != null) camera2.rotate(Vector3.Y, deltaX);
    }

    @Override
    protected void rotatePitch(PerspectiveCamera camera, float deltaY) {
        rotatePitchAround(camera, target, deltaY);
        // Orbiting camera2 around its own position turns it in place.
        if (camera2 != null) rotatePitchAround(camera2, camera2.position, deltaY);
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        handlePinch(initialPointer1, initialPointer2, pointer1, pointer2);
        // true marks the pinch as consumed.
        return true;
    }
}
