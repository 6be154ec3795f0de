/*
 * At touch down it records in dragging whether pointer 0 hit the building bounds as camera2 sees
 * them. While dragging, each drag casts the previous and current touch points onto a flat floor at
 * the bounds' bottom, turns their difference back by the screen's rotation and passes it to
 * panLeft and panForward; other drags go to the orbiting superclass. Lifting pointer 0 after a
 * building drag calls snapToGrid.
 */
package com.talderex.isometricviewer.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talderex.isometricviewer.control.listener.Controls2D;
import com.talderex.isometricviewer.controls.RotationAware;

/**
 * A drag that starts on the building moves it over the ground (snapped to the grid on release);
 * any other drag turns the view of both cameras.
 */
public class PlacingCameraController extends CameraController {
    private final RotationAware screen;
    private final Controls2D controls;
    private final BoundingBox bounds;
    private final Plane floor;
    private final Vector3 from = new Vector3(), to = new Vector3();
    private boolean dragging;

    public <S extends RotationAware & Controls2D> PlacingCameraController(S screen, BackKeyListener backKeyListener, PerspectiveCamera camera, PerspectiveCamera camera2, BoundingBox bounds, Vector3 center) {
        // Using camera.position as target makes yaw and pitch turn the first camera around its own
        // location.
        super(camera, camera2, camera.position, backKeyListener);
        this.screen = screen;
        this.controls = screen;
        this.bounds = bounds;
        // The floor is horizontal through the centre's x and z at the lowest y of the bounds, so
        // moves are measured at the building's base.
        floor = new Plane(Vector3.Y, new Vector3(center.x, bounds.min.y, center.z));
    }

    /** Whether the touch at these screen coordinates hits the building. */
    protected boolean containsPoint(float x, float screenY) {
        // Uses camera2's pick ray, so hit tests follow the building camera's view; camera2 must
        // not be null here.
        return Intersector.intersectRayBoundsFast(camera2.getPickRay(x, screenY), bounds);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Other pointers never start a building drag; false leaves the touch to later processors.
        dragging = pointer == 0 && containsPoint(screenX, screenY);
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!dragging) return super.touchDragged(screenX, screenY, pointer);
        // The previous point is rebuilt from this event's delta; if either ray misses the floor
        // nothing moves, yet the drag is still consumed.
        if (pointer == 0
                && Intersector.intersectRayPlane(camera2.getPickRay(screenX - Gdx.input.getDeltaX(pointer), screenY - Gdx.input.getDeltaY(pointer)), floor, from)
                && Intersector.intersectRayPlane(camera2.getPickRay(screenX, screenY), floor, to)) {
            // The building camera is turned by the rotation, so the move on its floor is turned
            // back into world axes.
            to.sub(from).rotate(Vector3.Y, -screen.getRotation());
            // With rotation 90, a floor move of (1, 0, 0) becomes (0, 0, 1), so panLeft gets 0 and
            // panForward 1.
            screen.panLeft(to.x);
            screen.panForward(to.z);
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (dragging && pointer == 0) {
            dragging = false;
            // Snapping happens once per building drag, at release, never during the move.
            controls.snapToGrid();
        }
        // false lets the release also reach other processors.
        return false;
    }
}
