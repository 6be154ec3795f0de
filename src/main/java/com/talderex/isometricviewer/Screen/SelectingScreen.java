/*
 * Turns a drawn path into a selected area shown over the world. pathPoints holds the path's
 * corners; updateSelection walks every edge, closing the path back to its first point, and fills
 * selectedPoints with points offset 16 units from the visited 32-unit grid positions. updateArea
 * then flattens those points to x,z pairs, finds the path's lowest and highest y, and has the
 * PolygonModel build a model that render draws with the world camera after the world.
 * updateSelection must run before updateArea, since updateArea reads selectedPoints.
 */
package com.talderex.isometricviewer.Screen;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.View.PolygonModel;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.camera.CameraController2;

public abstract class SelectingScreen extends WorldScreen {

    /**
     * Corners of the path in world units; their y values give the height range.
     */
    protected Array<Vector3> pathPoints = new Array<>();

    // used to display polygons
    protected Array<Vector3> selectedPoints = new Array<>(Vector3.class);
    /**
     * Buffer reused by every toFlatArray call.
     */
    protected FloatArray flatPoints = new FloatArray();
    protected int minLevel = 0;
    protected int maxLevel = 0;
    protected PolygonModel areaRenderer = new PolygonModel();

    public SelectingScreen(Game2 game, boolean loadFirst, int dimension, String vertexShader, String fragmentShader) {
        super(game, loadFirst, dimension, vertexShader, fragmentShader);
    }

    // walks the cells between two points, adding each cell center once
    private void addLinePoints(int fromX,int y, int fromZ, int toX, int toZ)
    {
        // Stepping of the Bresenham kind on a 32-unit grid: the deltas are whole cells (integer
        // division truncates toward zero), x1/y1 is the diagonal step and e1/e2 the straight step
        // along the longer axis, with n the longer and p the shorter length in cells.
        int x1 = 0;
        int y1 = 0;

        int x0 = fromX;
        int y0 = fromZ;

        int x2 = (toX - fromX)/32;
        int y2 = (toZ - fromZ)/32;

        int o = x2;
        int l = y2;
        int e1 = 0;
        int e2 = 0;
        int n = 0;
        int p = 0;

        if (o < 0) x1 = -32; else if (o > 0) x1= 32;
        if (l < 0) y1 = -32; else if (l > 0) y1 = 32;
        if (o < 0) e1 = -32; else if (o > 0) e1 = 32;
        n = Math.abs(o);
        p = Math.abs(l);
        // When z is the longer axis, or both deltas are zero, the roles swap and the straight step
        // moves along z only.
        if (n <= p)
        {
            n = Math.abs(l);
            p = Math.abs(o);
            if (l < 0) e2 = -32; else if (l == 0) e2 = 0; else e2 = 32;
            e1 = 0;
        }

        // The error term starts at half the longer length. Example from (0,0) to (96,32): n 3 and
        // p 1, m runs 2, 3 (diagonal, back to 0), 1, so x goes 0, 32, 64, 96 and z 0, 0, 32, 32,
        // giving n + 1 = 4 positions including both ends.
        int m = n>>1;
        for (int i = 0; i <= n; i++)
        {
            // Positive coordinates move 16 down, zero and negative ones 16 up.
            int diffX = x0 > 0 ? -16 : 16;
            int diffZ = y0 > 0 ? -16 : 16;
            Vector3 point = new Vector3(x0 + diffX, y, y0 + diffZ);
            // contains with false compares by equals, so a corner shared by two edges is added
            // only once.
            if (!selectedPoints.contains(point,false))
                selectedPoints.add(point);
            m += p;
            if (m >= n)
            {
                m -= n;
                x0 += x1;
                y0 += y1;
            }
            else
            {
                x0 += e1;
                y0 += e2;
            }

        }

    }

    /**
     * No controller, view or listener is created at this level.
     */
    @Override
    protected CameraController2 createController() {
        return null;
    }

    @Override
    protected ToolbarBase createView() {
        return null;
    }

    @Override
    protected CameraControls createListener() {
        return null;
    }

    protected void updateSelection() {

        // Rebuilt from scratch each call; an empty path leaves it empty.
        selectedPoints.clear();
        for (int i = 0; i < pathPoints.size; i++) {
            Vector3 point1 = pathPoints.get(i);
            Vector3 point2;
            if (i < pathPoints.size - 1) {
                point2 = pathPoints.get(i + 1);
            }  else if (pathPoints.size > 1) {
                // join last edge of the path
                point2 = pathPoints.get(0);
            } else {
                // a single point has no edge, so only its own cell is added
                int diffX = point1.x > 0 ? -16 : 16;
                int diffZ = point1.z > 0 ? -16 : 16;

                selectedPoints.add(new Vector3(point1.x + diffX,point1.y, point1.z + diffZ));
                break;
           }

            // Coordinates are truncated to int, and point1's y is used for the whole edge.
            addLinePoints((int)point1.x, (int)point1.y, (int)point1.z, (int)point2.x, (int)point2.z);
        }

    }

    /**
     * Returns x,z pairs in selectedPoints order, so two points give an array of four; y is
     * dropped.
     */
    protected float[] toFlatArray() {
        flatPoints.clear();
        for (int i = 0; i < selectedPoints.size; i++) {
            Vector3 vect = selectedPoints.items[i];
            flatPoints.add(vect.x);
            flatPoints.add(vect.z);
        }
        return flatPoints.toArray();
    }

    protected void updateArea() {
        updateHeightRange(toFlatArray());
    }

    /**
     * Sets startPosition x and z to the middle of the points' bounding rectangle, leaving y; an
     * empty array changes nothing. Example: x from 0 to 96 gives 48.
     */
    protected void computeCenter(Array<Vector3> points) {
        if (points.size <= 0) {
            return;
        }
        Vector3 point = points.first();
        float minX = point.x;
        float maxX = point.x;
        float minZ = point.z;
        float maxZ = point.z;
        for (Vector3 p : points) {
            if (p.x < minX) {
                minX = p.x;
            }
            if (p.x > maxX) {
                maxX = p.x;
            }
            if (p.z < minZ) {
                minZ = p.z;
            }
            if (p.z > maxZ) {
                maxZ = p.z;
            }
        }
        startPosition.x = (minX + maxX)/2;
        startPosition.z = (minZ + maxZ)/2;
    }

    // passes the path's height range on to the area renderer
    protected void updateHeightRange(float[] points) {
        // An empty path gives a range of 0 to 0.
        float top = 0;
        float bottom = 0;
        if (pathPoints.size > 0) {
            top = pathPoints.first().y;
            bottom = pathPoints.first().y;
            for (Vector3 point : pathPoints) {
                if (point.y < bottom) {
                    bottom = point.y;
                }
                if (point.y > top) {
                    top = point.y;
                }
            }
        }
        applyArea(points, bottom,top);
    }

    protected void applyArea(float[] points,float bottom, float top) {
        areaRenderer.buildModel(selectedPoints, points, bottom, top);
    }

    /**
     * Exact float comparison, so x and z must match a stored point exactly.
     */
    protected boolean containsPoint(float x, float z) {
        // inefficient

        for (int i = 0; i < selectedPoints.size;i++) {
            Vector3 point = selectedPoints.items[i];
            if (point.x == x && point.z == z) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        areaRenderer.dispose();
    }

    @Override
    public void render(float deltaTime) {
        // The area is drawn after the world so it overlays it, using the world camera.
        super.render(deltaTime);

        // selected area
        areaRenderer.render(camera);
    }



    protected native long nativeCreateSelectedArea(long building);
    protected native void nativeLoadChunkArea(long building, int maxChunkX, int maxChunkZ, boolean[][] b);
    protected native void nativeSaveSelectedChunksOnDisk(long building, String worldDir, String worldName, int x1, int z1, int x2, int z2);
}
