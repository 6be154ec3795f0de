/*
 * Builds a selection outline from taps in a perspective view. Each tap projects the pick ray to a
 * height, snaps the hit to the block grid and appends it to pathPoints, after which the selection
 * and area are recomputed; undo removes the last point. advance hands the points to
 * AreaSelectingScreen, and switch mode hands them to the top-down selector.
 */
package com.talderex.isometricviewer.Screen.perspective;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.SelectingScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownSelectingScreen;
import com.talderex.isometricviewer.View.toolbar.TapSelectingView;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.control.SelectingCallbacks;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.camera.TapCameraController;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.control.listener.SelectingListener;
import com.talderex.isometricviewer.util.Assets;

public class TapSelectingScreen extends SelectingScreen implements SelectingCallbacks, SelectingListener {
    private Vector3 rayPoint;

    public TapSelectingScreen(Game2 game) {
        this(game, Assets.getInstance().getVertexShader(), Assets.getInstance().getFragmentShader());
    }

    public TapSelectingScreen(Game2 game, Array<Vector3> pathPoints) {
        this(game);
        // Incoming points are added after the base setup, then the selection and centre are
        // derived from them. The area is computed only when at least one point exists.
        this.pathPoints.addAll(pathPoints);
        updateSelection();
        computeCenter(pathPoints);
        if (this.pathPoints.size > 0) {
            updateArea();
        }
        game.reportMessageWithCode(Assets.getInstance().getLocalized("taptoselect"), 123532);
        game.reportMessageWithCode(Assets.getInstance().getLocalized("longhold"), WorldConstants.TOAST_CODE_INFO);
    }

    public TapSelectingScreen(Game2 game, String vertexShader, String fragmentShader) {
        super(game, false, 1, vertexShader, fragmentShader);
        this.rayPoint = new Vector3();
        // Records this screen as the preferred selector, so AreaSelectingScreen's back key returns
        // here.
        Gdx.app.getPreferences("dimensionPrefs").putBoolean("selecting2d", false).flush();
    }

    private boolean isOccupied(float minX, float minY, float minZ) {
        return false;
    }

    @Override
    protected CameraController2 createController() {
        return new TapCameraController(this.camera, this);
    }

    @Override
    protected ToolbarBase createView() {
        return new TapSelectingView();
    }

    @Override
    protected CameraControls createListener() {
        return this;
    }

    @Override
    public void onTap(float screenX, float screenY) {
        Ray ray = this.camera.getPickRay(screenX, screenY);
        Vector3 pos = new Vector3();
        // Ground-plane hit: scaling by -origin.y / direction.y lands at y 0. For example, origin y
        // 200 with direction y -0.5 gives a scale of 400.
        this.rayPoint.set(ray.direction).scl(-ray.origin.y / ray.direction.y).add(ray.origin);
        int step = 0;
        float y = 0.0f;
        // Walks the pick ray up one unit per step from the ground plane to the camera height.
        while (step < ray.origin.y) {
            // pos keeps the last ray point that isOccupied accepts; it starts at the origin.
            if (isOccupied(this.rayPoint.x, this.rayPoint.y, this.rayPoint.z)) {
                pos.set(this.rayPoint);
            }
            y += 1.0f;
            this.rayPoint.set(ray.direction).scl(((-ray.origin.y) + y) / ray.direction.y).add(ray.origin);
            step++;
        }
        // The ray is reprojected to height pos.y. When pos.y is 0, this gives the ground hit
        // again.
        float dy = (-ray.origin.y) + pos.y;
        pos.set(ray.direction).scl(dy / ray.direction.y).add(ray.origin);
        // X and Z are snapped and Y is floored to the block grid before the point is stored.
        pos.x = WorldConstants.snapToBlockGrid(pos.x);
        pos.y = WorldConstants.floorToBlockGrid(pos.y);
        pos.z = WorldConstants.snapToBlockGrid(pos.z);
        this.pathPoints.add(pos);
        // The selection and area are recomputed after each change to the points; onUndo does the same.
        updateSelection();
        updateArea();
    }

    @Override
    public void onSwitchMode() {
        this.game.replaceScreen(new TopDownSelectingScreen(this.game, this.pathPoints));
    }

    @Override
    public void onUndo() {
        // An empty path is left unchanged.
        if (this.pathPoints.size > 0) {
            this.pathPoints.pop();
            updateSelection();
            updateArea();
        }
    }

    @Override
    public void advance() {
        // At least one point is required before AreaSelectingScreen, which computes its bounds
        // from the selected points. Without one, the tap hint is shown again.
        if (this.pathPoints.size > 0) {
            this.game.replaceScreen(new AreaSelectingScreen(this.game, this.pathPoints));
        } else {
            this.game.reportMessageWithCode(Assets.getInstance().getLocalized("taptoselect"), 123532);
        }
    }
}
