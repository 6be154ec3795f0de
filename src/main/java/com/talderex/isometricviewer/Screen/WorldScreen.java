/*
 * Abstract base for screens that show the world around the camera as a square window of regions
 * and keep loading regions as the camera moves. The constructor sets up the camera, the viewport,
 * the toolbar view with its listener, and a ChunksRenderer built on a native world handle. show()
 * creates the controller and gesture detector and registers them as input. render() then calls
 * updateChunks, controller.update and chunksRenderer.render in that order on each frame.
 * updateChunks starts a background FutureTask when a region in the window is missing. The volatile
 * `building` flag, shared between the render thread and that task, allows only one build at a
 * time.
 */
package com.talderex.isometricviewer.Screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.talderex.isometricviewer.DebugLogger;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Utils.LevelDB.DatabaseManager;
import com.talderex.isometricviewer.View.ChunksRenderer;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.util.BackgroundTasks;
import com.talderex.isometricviewer.util.Point;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class WorldScreen implements Screen, CameraControls {
    /**
     * adjustRadius compares the frame rate with these two thresholds: above 40 fps the radius
     * grows, below 20 it shrinks, and between them it stays the same.
     */
    private static final int LOW_FPS = 20;
    private static final int HIGH_FPS = 40;
    /**
     * Lowest radius adjustRadius allows, and also the starting radius.
     */
    private static final int MIN_RADIUS = 2;
    public static final Vector3 DEFAULT_DIRECTION = new Vector3(0, 0, -1);
    public static final Vector3 DEFAULT_UP = new Vector3(0, 1, 0);
    protected GestureDetector gestureDetector;
    protected CameraController2 controller;
    protected FutureTask<Boolean> buildTask;
    protected Game2 game;
    protected PerspectiveCamera camera;
    protected ToolbarBase worldView;
    protected ChunksRenderer chunksRenderer;
    protected Vector3 startPosition;
    /**
     * Highest radius adjustRadius allows; the top-down subclasses raise it to 25.
     */
    protected int maxRadius = 15;
    protected int radius = MIN_RADIUS;
    private FillViewport viewport;

    /**
     * Time in nanoseconds of the last radius check that passed its throttle, so the radius steps
     * at most once per quarter or half second.
     */
    private long lastRadiusChange;
    /**
     * The window bounds start at Integer.MAX_VALUE so the first updateChunks call sees them as
     * changed and fills the window.
     */
    protected int minX = Integer.MAX_VALUE;
    protected int maxX = Integer.MAX_VALUE;

    protected int minZ = Integer.MAX_VALUE;
    protected int maxZ = Integer.MAX_VALUE;

    /**
     * Read on the render thread and written from the build task's call() and done(), so it is
     * volatile to keep writes visible across threads.
     */
    protected volatile boolean building = false;


    public WorldScreen(Game2 game, boolean isSelecting, int dimension, String vertexShader, String fragmentShader) {
        this.game = game;
        camera = new PerspectiveCamera();
        camera.near = 10f;
        camera.far = 30000f;
        camera.fieldOfView = 67;
        viewport = new FillViewport(WorldConstants.REFERENCE_WIDTH, WorldConstants.REFERENCE_HEIGHT, camera);
        viewport.apply();
        worldView = createView();
        final CameraControls listener = createListener();
        worldView.setListener(listener);
        game.setModule(worldView);
        chunksRenderer = new ChunksRenderer(vertexShader, fragmentShader, dimension, createWorld());
        // Copies the renderer's player position so camera moves never change it; resetCamera puts
        // the camera back here.
        startPosition = new Vector3(chunksRenderer.getPlayerPosition());
        lastRadiusChange = TimeUtils.nanoTime();
    }

    // Grows the render radius while the frame rate is high and shrinks it when it drops.
    private void adjustRadius() {
        int fps = Gdx.graphics.getFramesPerSecond();
        if (fps > HIGH_FPS) {
            // The timestamp is reset even when the radius is already at maxRadius. At 45 fps the
            // radius rises from 2 to 3 once more than a quarter second has passed since the last
            // change.
            if (TimeUtils.nanoTime() - lastRadiusChange > WorldConstants.QUARTER_SECOND_NANOS) {
                lastRadiusChange = TimeUtils.nanoTime();
                if (radius < maxRadius) {
                    radius++;
                }
            }

        } else if (fps < LOW_FPS) {
            if (TimeUtils.nanoTime() - lastRadiusChange > WorldConstants.HALF_SECOND_NANOS) {
                lastRadiusChange = TimeUtils.nanoTime();
                if (radius > MIN_RADIUS) {
                    radius--;
                }
            }
        }
    }

    private native long nativeCreateWorld(long dbHandle);

    protected long createWorld() {
        // Returns 0 as the world handle when the database is not open; ChunksRenderer receives
        // that value unchanged.
        return DatabaseManager.getInstance().isOpened() ? nativeCreateWorld(DatabaseManager.getInstance().getHandle()) : 0L;
    }

    protected abstract CameraController2 createController();

    protected abstract ToolbarBase createView();

    protected abstract CameraControls createListener();

    protected void removeInputs() {
        // gestureDetector exists only after show() has run, so before that there is nothing to
        // remove.
        if (game != null && gestureDetector != null) {
            game.removeInputProcessor(gestureDetector);
            game.removeInputProcessor(controller);
        }
    }

    protected void updateChunks() {
        if(!building) {
            // The radius is adjusted only while no build is running, because the whole body is
            // skipped during a build.
            adjustRadius();

            // The window is centred on the camera's region and is 2*radius+1 regions wide. For
            // example, region -1 with radius 3 gives -4..2 on that axis, which is 49 regions in
            // all.
            int mrX = WorldConstants.toRegionIndex(camera.position.x);
            int mrZ = WorldConstants.toRegionIndex(camera.position.z);
            int newMinX = mrX - radius;
            int newMaxX = mrX + radius;
            int newMinZ = mrZ - radius;
            int newMaxZ = mrZ + radius;


            // Loaded chunks are only checked when the window has moved or the radius has changed.
            if (minX != newMinX || maxX != newMaxX || minZ != newMinZ || maxZ != newMaxZ) {
                minX = newMinX;
                maxX = newMaxX;
                minZ = newMinZ;
                maxZ = newMaxZ;

                for (Point point : chunksRenderer.loadedChunks) {
                    // Point.y holds the z region index. Chunks outside the new window are
                    // invalidated before any new ones are built.
                    boolean toInvalidate = point.x < newMinX || point.x > newMaxX || point.y < newMinZ || point.y > newMaxZ;
                    if (toInvalidate) {
                        chunksRenderer.invalidateChunk(point);
                    }
                }
                // Upper bounds are inclusive here too. For example, region 5 with radius 2 checks x
                // from 3 to 7.
                for (int x = newMinX; x <= newMaxX; x++) {
                    for (int z = newMinZ; z <= newMaxZ; z++) {
                        if (!chunksRenderer.isChunkLoaded(x, z)) {
                            // A single missing region is enough to start a build of the whole
                            // window; returning stops the scan so only one task is submitted.
                            startBuildAsync(newMinX, newMaxX, newMinZ, newMaxZ);
                            return;
                        }
                    }
                }
            }
        }
    }

    public abstract void advance();

    /**
     * Runs on the background thread. Each region is checked again for being loaded, for the pool
     * being stopped, for the task being cancelled and for the database being open, so a cancel or
     * close stops the loop early. buildTask must already be assigned before this runs.
     */
    protected void buildChunks(int minX, int maxX, int minZ, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!chunksRenderer.isChunkLoaded(x, z) && !BackgroundTasks.isStopped() && !buildTask.isCancelled() && DatabaseManager.getInstance().isOpened()) {
                    chunksRenderer.buildChunk(x, z);
                }
            }
        }
        // cancel(true) interrupts this thread, so meshes are only prepared when the build was
        // neither interrupted nor cancelled.
        if (chunksRenderer != null && !Thread.currentThread().isInterrupted() && !buildTask.isCancelled()) {
            chunksRenderer.buildMeshesAsync();
        }
    }

    protected void startBuildAsync(final int minX, final int maxX, final int minZ, final int maxZ) {
        // `building` is set before the task is submitted and cleared at the end of call(), or by
        // done() when the task is cancelled before it runs, so overlapping requests are ignored.
        if(!building) {
            building = true;
            // The assignment happens before submitTask runs, so buildTask is already set when
            // call() reads buildTask.isCancelled().
            BackgroundTasks.submitTask(buildTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    long t = System.nanoTime();

                    buildChunks(minX, maxX, minZ, maxZ);

                    // Logs the build time in milliseconds.
                    Gdx.app.log("tester", "build took " + (System.nanoTime() - t) / 1000000 + " ms");
                    building = false;
                    return true;
                }
            }) {
                @Override
                protected void done() {
                    if (isCancelled()) building = false;
                }
            });
        }
    }

    @Override
    public void onMoveLeftStart(int count) {
        controller.startMoveLeft(count);
    }

    @Override
    public void onMoveDownStart(int count) {
        controller.startMoveDown(count);
    }
    @Override
    public void dispose() {
        // The pool is shut down and the build cancelled before the renderer is released. Setting
        // chunksRenderer to null makes later render() calls skip chunk work.
        BackgroundTasks.shutDownPool();
        cancelBuild();
        removeInputs();
        if (chunksRenderer != null) {
            chunksRenderer.releaseAll();
            chunksRenderer = null;
        }
    }

    @Override
    public void onMoveForwardStart(int count) {
        controller.startMoveForward(count);
    }

    @Override
    public void onMoveUpStart(int count) {
        controller.startMoveUp(count);
    }

    @Override
    public void onMoveBackwardStart(int count) {
        controller.startMoveBackward(count);
    }


    @Override
    public void onStrafeRightStart(int count) {
        controller.startStrafeRight(count);
    }

    @Override
    public void hide() {
        removeInputs();
    }

    @Override
    public void onMoveBackwardEnd() {
        controller.stopMoveBackward();
    }

    @Override
    public void onMoveForwardEnd() {
        controller.stopMoveForward();
    }

    @Override
    public void pause() {
    }

    @Override
    public void onStrafeRightEnd() {
        controller.stopStrafeRight();
    }

    @Override
    public void onMoveDownEnd() {
        controller.stopMoveDown();
    }

    @Override
    public void onMoveUpEnd() {
        controller.stopMoveUp();
    }

    @Override
    public void render(float delta) {
        // The viewport is applied on every frame before drawing so the camera matches the current
        // screen size.
        viewport.apply();

        if (chunksRenderer != null) {
            updateChunks();
        }
        if (controller != null) {
            controller.update(delta);
        }

        if (chunksRenderer != null) {
            // The current radius is passed on, so rendering follows the same window size as
            // loading.
            chunksRenderer.render(camera, radius);
        }
        if (WorldConstants.DEBUG && chunksRenderer != null) {
            DebugLogger.getInstance()
                    .appendLine("Rendered chunks: ")
                    .appendInt(chunksRenderer.getLoadedChunkCount())
                    .appendLine("Radius around player: ")
                    .appendInt(radius);
        }
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
    }

    @Override
    public void show() {
        if (game != null) {
            if (controller == null) {
                // The controller and detector are created only once, so showing the screen again
                // reuses them; hide() removes them as input processors.
                controller = createController();
            }
            if (gestureDetector == null) {
                // Uses the libGDX GestureDetector arguments (half tap square size 20, tap count
                // interval 0.5 s, long press 0.4 s, max fling delay 0.15 s), with the controller
                // receiving the gestures.
                gestureDetector = new GestureDetector(20, 0.5f, 0.4f, 0.15f, controller);
            }
            game.addInputProcessor(controller);
            game.addInputProcessor(gestureDetector);
        }
        // Runs even when game is null, so each show starts from the start position.
        resetCamera();
    }

    /**
     * The top-down subclasses override this to place the camera high above the start position and
     * point it straight down.
     */
    public void resetCamera() {
        camera.position.set(startPosition);
        camera.direction.set(DEFAULT_DIRECTION);
        camera.up.set(DEFAULT_UP);
        camera.update();
    }

    protected void cancelBuild() {
        if(buildTask != null){
            // Passing true interrupts a build thread that is already running; buildChunks and
            // call() then see the cancel.
            buildTask.cancel(true);
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void onMoveLeftEnd() {
        controller.stopMoveLeft();
    }
}
