/*
 * Taps always go to callbacks and pinches to handlePinch; drags and everything else fall through
 * to CameraController2 unchanged.
 */
package com.talderex.isometricviewer.camera;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.talderex.isometricviewer.control.SelectingCallbacks;

/** Perspective selecting: a tap is handed to the screen, a drag turns the camera, a pinch zooms. */
public class TapCameraController extends CameraController2 {
    private final SelectingCallbacks callbacks;

    public TapCameraController(PerspectiveCamera camera, SelectingCallbacks callbacks) {
        super(camera);
        this.callbacks = callbacks;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        // callbacks is used without a check, so it must not be null; every tap is consumed
        // whatever its count or button.
        callbacks.onTap(x, y);
        return true;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        handlePinch(initialPointer1, initialPointer2, pointer1, pointer2);
        return true;
    }
}
