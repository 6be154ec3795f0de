/*
 * A top-down selection screen: each tap is projected onto the ground plane y=0, snapped to the
 * block grid and appended to pathPoints. After each tap or undo, the selection and the area model
 * are rebuilt. A path handed in by another screen is flattened to y=0 and loaded the same way.
 * advance() and onSwitchMode() pass the same pathPoints on to the next selecting screen.
 */
package com.talderex.isometricviewer.Screen.topdown;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.SelectingScreen;
import com.talderex.isometricviewer.Screen.perspective.AreaSelectingScreen;
import com.talderex.isometricviewer.Screen.perspective.TapSelectingScreen;
import com.talderex.isometricviewer.View.toolbar.SelectingView;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.camera.SelectingController;
import com.talderex.isometricviewer.control.SelectingCallbacks;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.control.listener.SelectingListener;
import com.talderex.isometricviewer.util.Assets;

public class TopDownSelectingScreen extends SelectingScreen implements SelectingListener, SelectingCallbacks {
    private static final float TOP_DOWN_HEIGHT = 2544;
    /**
     * Set in the constructor to normal (0,1,0) and distance 0, which is the plane y=0.
     */
    private Plane groundPlane = new Plane();
    /**
     * Reused on every tap to hold the ray-plane hit.
     */
    private Vector3 pickPoint = new Vector3();

    public TopDownSelectingScreen(Game2 game) {
        super(game, true, 0, Assets.getInstance().get2dVertexShader(), Assets.getInstance().get2dFragmentShader());
        groundPlane.set(0, 1, 0, 0);
        game.reportMessageWithCode(Assets.getInstance().getLocalized("taptoselect"), 123532);
        game.reportMessageWithCode(Assets.getInstance().getLocalized("longhold"), WorldConstants.TOAST_CODE_INFO);
        maxRadius = 25;
        // Back from the area screen returns to the selecting screen used last.
        Gdx.app.getPreferences("dimensionPrefs").putBoolean("selecting2d", true).flush();
    }

    public TopDownSelectingScreen(Game2 game, Array<Vector3> path) {
        this(game);
        for (Vector3 point : path) {
            // Changes the caller's vectors in place, because the same instances are then added to
            // pathPoints without copying.
            point.y = 0;
        }
        pathPoints.addAll(path);
        updateSelection();
        computeCenter(path);
        // updateSelection and computeCenter run even for an empty path, but the area model is only
        // built when there is at least one point.
        if (pathPoints.size > 0) {
            updateArea();
        }
    }

    @Override
    protected CameraController2 createController() {
        return new SelectingController(camera, this);
    }

    @Override
    protected ToolbarBase createView() {
        return new SelectingView();
    }

    @Override
    protected CameraControls createListener() {
        return this;
    }

    @Override
    protected void updateArea() {
        float[] points = toFlatArray();
        // The flat coordinate array and the selected points are passed to the area renderer with
        // fixed -32 offsets on both axes.
        areaRenderer.buildModel(selectedPoints, points, -32.0f, -32.0f);
    }

    @Override
    public void advance() {
        // With no points there is nothing to pass on, so the hint message is shown again.
        if (pathPoints.size > 0) {
            game.replaceScreen(new AreaSelectingScreen(game, pathPoints));
        } else {
            game.reportMessageWithCode(Assets.getInstance().getLocalized("taptoselect"), 123532);
        }
    }

    @Override
    public void onTap(float x, float y) {
        // A new vector is made for each tap because pathPoints keeps this reference, whereas
        // pickPoint is reused.
        Vector3 newPoint = new Vector3();
        Ray pickRay = camera.getPickRay(x, y);
        Intersector.intersectRayPlane(pickRay, groundPlane, pickPoint);
        // Only x and z come from the hit point; y is forced to 0 so all path points lie on the
        // ground plane.
        newPoint.x = WorldConstants.snapToBlockGrid(pickPoint.x);
        newPoint.y = 0;
        newPoint.z = WorldConstants.snapToBlockGrid(pickPoint.z);
        pathPoints.add(newPoint);
        updateSelection();
        updateArea();
    }

    @Override
    public void onSwitchMode() {
        game.replaceScreen(new TapSelectingScreen(game, pathPoints));
    }

    @Override
    public void onUndo() {
        if (pathPoints.size > 0) {
            // Removes only the last tapped point, then rebuilds the selection and the area from
            // what remains.
            pathPoints.pop();
            updateSelection();
            updateArea();
        }
    }

    @Override
    public void resetCamera() {
        camera.position.set(startPosition);
        // Same top-down placement as the placing screen: start x and z at a fixed height, turned
        // to look straight down.
        camera.position.y = TOP_DOWN_HEIGHT;
        camera.direction.set(0.0f, 0.0f, -1.0f);
        camera.up.set(0.0f, 1.0f, 0.0f);
        camera.rotate(Vector3.X, -90f);
        camera.update();
    }
}
