/*
 * Taps go to callbacks when present, pointer 0 drags are converted from pixels to ground units and
 * passed to panCamera, and pinches go to handlePinch. A drag returns false, so later input
 * processors also see it.
 */
package com.talderex.isometricviewer.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.talderex.isometricviewer.control.SelectingCallbacks;

/** Top-down view: a tap is handed to the screen, a drag moves the map with the finger, a pinch zooms. */
public class SelectingController extends CameraController2 {
    private final SelectingCallbacks callbacks;

    public SelectingController(PerspectiveCamera camera, SelectingCallbacks callbacks) {
        this(camera, callbacks, null);
    }

    protected SelectingController(PerspectiveCamera camera, SelectingCallbacks callbacks, BackKeyListener backKeyListener) {
        super(camera, backKeyListener);
        this.callbacks = callbacks;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        // With null callbacks, as PlacingController passes, a tap is left unhandled.
        if (callbacks == null) return false;
        callbacks.onTap(x, y);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Only the first finger pans; other pointers do nothing here.
        if (pointer == 0) {
            // World units per screen pixel on the ground seen from the camera's height.
            float scale = 2 * camera.position.y * (float) Math.tan(Math.toRadians(camera.fieldOfView / 2)) / Gdx.graphics.getHeight();
            panCamera(Gdx.input.getDeltaX(pointer) * scale, Gdx.input.getDeltaY(pointer) * scale);
        }
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        handlePinch(initialPointer1, initialPointer2, pointer1, pointer2);
        // true marks the pinch as consumed.
        return true;
    }
}
