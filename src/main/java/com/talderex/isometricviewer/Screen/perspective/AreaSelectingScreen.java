/*
 * Loads, previews and exports the chunks that lie under a selection outline. The constructor fixes
 * region bounds and a starting level range from the selected points. show then queues a background
 * load of every 32-unit cell inside the outline, and a second task waits for that load, builds
 * meshes and places the camera. Level buttons cancel building and set a pending flag, tickMovement
 * steps the level while the flag stays set, and the matching settle method clears the renderer and
 * rebuilds. advance arms a screenshot, which render takes before saving the chunks and returning
 * the result to the game.
 */
package com.talderex.isometricviewer.Screen.perspective;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.Screen.SelectingScreen;
import com.talderex.isometricviewer.Screen.WorldScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownSelectingScreen;
import com.talderex.isometricviewer.Utils.LevelDB.DatabaseManager;
import com.talderex.isometricviewer.View.toolbar.AreaSelectingView;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.camera.CameraController;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.control.listener.AreaSelectingListener;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.util.Assets;
import com.talderex.isometricviewer.util.BackgroundTasks;
import com.talderex.isometricviewer.util.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Shows the chunks inside the selected outline, lets the user trim the lower and upper levels,
 * then saves those chunks and a screenshot.
 */
public class AreaSelectingScreen extends SelectingScreen implements AreaSelectingListener, CameraController2.BackKeyListener {
    /**
     * Number of frames between repeated level steps while a level button is held; tickMovement
     * compares moveCounter against it.
     */
    private static final int MOVE_REPEAT_FRAMES = 8;
    private AreaSelectingView view;
    /**
     * Frame counter shared by all four pending flags. The press handlers preset it to 8 so that
     * the first step happens on the next frame.
     */
    private int moveCounter;
    /**
     * Region bounds start at opposite extremes, so the first point seen in computeBounds replaces
     * both the minimum and the maximum.
     */
    private int minChunkX = Integer.MAX_VALUE;
    private int maxChunkX = Integer.MIN_VALUE;
    private int minChunkZ = Integer.MAX_VALUE;
    private int maxChunkZ = Integer.MIN_VALUE;
    /**
     * Set by advance and consumed by the next render call, so the capture and the save run inside
     * render, where the GL calls are made.
     */
    private boolean screenshotPending = false;
    /**
     * Load tasks from queueChunkLoad. startLoading waits on each of them, and cancelChunkTasks
     * cancels them and empties the list.
     */
    private Array<FutureTask<Boolean>> chunkTasks = new Array<>();
    /**
     * Held-button flags: the increase and decrease methods set them, tickMovement acts on them
     * each frame, and the settle methods clear them.
     */
    private boolean maxLevelDecPending = false;
    private boolean maxLevelIncPending = false;
    private boolean minLevelIncPending = false;
    private boolean minLevelDecPending = false;

    public AreaSelectingScreen(Game2 game, Array<Vector3> points) {
        super(game, true, 1, Assets.getInstance().getBuildingVertexShader(), Assets.getInstance().getBuildingFragmentShader());
        this.pathPoints.addAll(points);
        // updateSelection must run before computeBounds, which reads the first of selectedPoints
        // and therefore needs at least one point.
        updateSelection();
        computeBounds();
        game.reportMessageWithCode(Assets.getInstance().getLocalized("removeunwanted"), WorldConstants.TOAST_CODE_INFO);
    }

    /**
     * The minimum can rise only while it stays below both the current maximum and the renderer's
     * top level.
     */
    private boolean canIncreaseMin() {
        return this.minLevel < this.maxLevel && this.minLevel < this.chunksRenderer.getTopY();
    }

    private boolean canDecreaseMax() {
        return this.maxLevel > this.minLevel;
    }

    private boolean canDecreaseMin() {
        // Level 0 is the lowest level allowed.
        return this.minLevel > 0;
    }

    private boolean canIncreaseMax() {
        return this.maxLevel < this.chunksRenderer.getTopY();
    }

    private void cancelChunkTasks() {
        for (FutureTask<Boolean> task : this.chunkTasks) {
            // cancel(true) also interrupts a load that is already running.
            task.cancel(true);
        }
        this.chunkTasks.clear();
    }

    private void computeBounds() {
        Vector3 middle = this.selectedPoints.first();
        float minX = middle.x;
        float maxX = middle.x;
        float minZ = middle.z;
        float maxZ = middle.z;
        // Levels are 32-unit bands found by integer division, so y 100 gives level 3.
        this.minLevel = (int) middle.y / 32;
        this.maxLevel = (int) middle.y / 32;
        for (Vector3 point : this.selectedPoints) {
            if (point.x < minX) {
                minX = point.x;
            }
            if (point.x > maxX) {
                maxX = point.x;
            }
            if (point.z < minZ) {
                minZ = point.z;
            }
            if (point.z > maxZ) {
                maxZ = point.z;
            }
            // The test compares against the current level's lower edge: a point at y 70 while
            // minLevel is 3 (edge 96) drops minLevel to 2. Points above maxLevel's edge raise it
            // in the same way.
            if (point.y < this.minLevel * 32) {
                this.minLevel = ((int) point.y) / 32;
            }
            if (point.y > this.maxLevel * 32) {
                this.maxLevel = ((int) point.y) / 32;
            }
            // Each axis is mapped to a region index. queueChunkLoad treats region i as covering
            // 512 units starting at i * 512.
            int regionX = WorldConstants.toRegionIndex(point.x);
            int regionZ = WorldConstants.toRegionIndex(point.z);
            if (regionX < this.minChunkX) {
                this.minChunkX = regionX;
            }
            if (regionX > this.maxChunkX) {
                this.maxChunkX = regionX;
            }
            if (regionZ > this.maxChunkZ) {
                this.maxChunkZ = regionZ;
            }
            if (regionZ < this.minChunkZ) {
                this.minChunkZ = regionZ;
            }
        }
        // The start position is the centre of the X/Z box, at the base of the middle level. The
        // level average uses integer division, so levels 1 and 4 give level 2 and y 64.
        this.startPosition = new Vector3((minX + maxX) / 2.0f, ((this.maxLevel + this.minLevel) / 2) * 32, (minZ + maxZ) / 2.0f);
    }

    /**
     * Submits one background task that walks every region in the bounds. For each region it marks
     * which of the 16 x 16 cells of 32 units fall in the selection, then passes the mask to the
     * native loader together with the renderer's handle. The task returns false as soon as
     * BackgroundTasks reports stopped, which leaves the later regions unloaded.
     */
    private void queueChunkLoad() {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The outline is flattened once per task and reused for the polygon test below.
                float[] outline = toFlatArray();
                for (int x = minChunkX; x <= maxChunkX; x++) {
                    for (int z = minChunkZ; z <= maxChunkZ; z++) {
                        if (BackgroundTasks.isStopped()) {
                            return false;
                        }
                        // Marks each 16x16 chunk of this region that lies inside the selection.
                        boolean[][] chunkArea = new boolean[16][16];
                        for (int x2 = 0; x2 < 16; x2++) {
                            // Cell origin: region 2, cell 3 gives 2 * 512 + 3 * 32 = 1120.
                            int baseX = (x * 512) + (32 * x2);
                            for (int z2 = 0; z2 < 16; z2++) {
                                int baseZ = (z * 512) + (32 * z2);
                                if (BackgroundTasks.isStopped()) {
                                    return false;
                                }
                                // A cell counts if its centre (origin + 16) is in the selection,
                                // or if a point one unit inside its corner lies in the outline
                                // polygon. A cell whose centre misses can therefore still be
                                // included through its corner.
                                if (containsPoint(baseX + 16, baseZ + 16)
                                        || Intersector.isPointInPolygon(outline, 0, outline.length, baseX + 1.0f, baseZ + 1.0f)) {
                                    chunkArea[x2][z2] = true;
                                }
                            }
                        }
                        // Runs for every region in the bounding box, even when no cell in that
                        // region is marked.
                        nativeLoadChunkArea(chunksRenderer.getHandle(), x, z, chunkArea);
                    }
                }
                return true;
            }
        });
        this.chunkTasks.add(task);
        BackgroundTasks.submitTask(task);
    }

    /**
     * Deletes the whole storage directory first, so the native save writes into a fresh folder.
     * The minimum region indices and the kept level range are passed along with the path and the
     * folder name.
     */
    private void saveSelectedChunks() {
        long time = System.nanoTime();
        File selectionDir = this.game.getStorageDir();
        if (selectionDir.exists()) {
            FileUtils.deleteRecursively(selectionDir);
        }
        nativeSaveSelectedChunksOnDisk(this.chunksRenderer.getHandle(), this.game.getStorageDir().getAbsolutePath(), this.game.getStorageDir().getName(), this.minChunkX, this.minChunkZ, this.minLevel, this.maxLevel);
        Gdx.app.log("tester", "nativeSaveSelectedChunksOnDisk took " + ((System.nanoTime() - time) / 1000000) + " ms");
    }

    /**
     * Recentres on the middle level, resets the orientation, tilts down 45 degrees about X, then
     * moves along the view axis. Both candidate distances are zero or negative. With a 2-region
     * span in X that is wider than Z, range is -2 * 512 = -1024; levels 1 to 5 give -4 * 32 =
     * -128; the smaller value, -1024, is used. Without a controller, only the position and
     * orientation change.
     */
    private void positionCamera() {
        this.startPosition.y = ((this.maxLevel + this.minLevel) / 2) * 32;
        this.camera.position.set(this.startPosition);
        this.camera.direction.set(WorldScreen.DEFAULT_DIRECTION);
        this.camera.up.set(WorldScreen.DEFAULT_UP);
        this.camera.rotate(Vector3.X, -45.0f);
        float range = (this.maxChunkX - this.minChunkX > this.maxChunkZ - this.minChunkZ ? this.minChunkX - this.maxChunkX : this.minChunkZ - this.maxChunkZ) * 512;
        float frustumRange = (this.minLevel - this.maxLevel) * 32;
        if (frustumRange < range) {
            range = frustumRange;
        }
        if (this.controller != null) {
            this.controller.translateForward(range, false);
        }
        this.camera.update();
    }

    private void takeScreenshot() {
        try {
            // Reads the back buffer flipped vertically, copies the bytes into an RGBA8888 pixmap
            // of the same size and writes it as a PNG to external storage. Any failure is logged
            // and not rethrown, so render still goes on to save the chunks and return the result.
            byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), true);
            Pixmap pixmap = new Pixmap(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), Pixmap.Format.RGBA8888);
            BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
            try {
                PixmapIO.writePNG(Gdx.files.external(WorldConstants.BUILDING_PNG_NAME), pixmap);
            } finally {
                pixmap.dispose();
            }
        } catch (Exception e) {
            Gdx.app.error("tester", "can't create screenshot with error:" + e);
        }
    }

    /**
     * While a flag is set, the counter rises each frame, and every eighth rise steps the level by
     * one. Each step moves the camera half a level (16 units) in the same direction and updates
     * the toolbar. At a limit the can- checks block the step but leave the flag set.
     */
    private void tickMovement() {
        if (this.maxLevelDecPending) {
            this.moveCounter++;
            if (this.moveCounter >= MOVE_REPEAT_FRAMES) {
                this.moveCounter = 0;
                if (canDecreaseMax()) {
                    this.maxLevel--;
                    this.camera.position.y -= 16.0f;
                    this.view.setMaxLevel(this.maxLevel);
                }
            }
        }
        if (this.maxLevelIncPending) {
            this.moveCounter++;
            if (this.moveCounter >= MOVE_REPEAT_FRAMES) {
                this.moveCounter = 0;
                if (canIncreaseMax()) {
                    this.maxLevel++;
                    this.camera.position.y += 16.0f;
                    this.view.setMaxLevel(this.maxLevel);
                }
            }
        }
        if (this.minLevelIncPending) {
            this.moveCounter++;
            if (this.moveCounter >= MOVE_REPEAT_FRAMES) {
                this.moveCounter = 0;
                if (canIncreaseMin()) {
                    this.minLevel++;
                    this.camera.position.y += 16.0f;
                    this.view.setMinLevel(this.minLevel);
                }
            }
        }
        if (this.minLevelDecPending) {
            this.moveCounter++;
            if (this.moveCounter >= MOVE_REPEAT_FRAMES) {
                this.moveCounter = 0;
                if (canDecreaseMin()) {
                    this.minLevel--;
                    this.camera.position.y -= 16.0f;
                    this.view.setMinLevel(this.minLevel);
                }
            }
        }
    }

    @Override
    protected long createWorld() {
        // The world for this screen is a native selected-area object created from the open
        // database's handle.
        return nativeCreateSelectedArea(DatabaseManager.getInstance().getHandle());
    }

    @Override
    protected CameraController2 createController() {
        return new CameraController(this.camera, this.startPosition, this);
    }

    @Override
    protected ToolbarBase createView() {
        // The toolbar stays hidden until the waiting task in startLoading shows it.
        AreaSelectingView areaSelectingView = new AreaSelectingView();
        this.view = areaSelectingView;
        areaSelectingView.hide();
        this.view.setMaxLevel(this.maxLevel);
        this.view.setMinLevel(this.minLevel);
        return this.view;
    }

    @Override
    protected CameraControls createListener() {
        return this;
    }

    @Override
    protected void updateChunks() {
    }

    protected void startLoading() {
        // The load is queued first, so its task is already in chunkTasks when the second task
        // runs. The second task blocks on each load with get and logs failures without stopping.
        // It then finishes setup in the background; if maxLevel is still 0, the renderer's top
        // level is used instead.
        queueChunkLoad();
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!BackgroundTasks.isStopped()) {
                    for (FutureTask<Boolean> loadTask : chunkTasks) {
                        try {
                            loadTask.get();
                        } catch (InterruptedException | ExecutionException e) {
                            Gdx.app.error("tester", e.getMessage());
                        }
                    }
                    if (maxLevel == 0) {
                        maxLevel = chunksRenderer.getTopY();
                    }
                    view.show();
                    startBuildAsync(minChunkX, maxChunkX, minChunkZ, maxChunkZ);
                    if (view != null) {
                        view.setMaxLevel(maxLevel);
                        view.setMinLevel(minLevel);
                    }
                    positionCamera();
                    return true;
                }
                return true;
            }
        });
        BackgroundTasks.submitTask(task);
    }

    @Override
    public void advance() {
        // Ignored while building is set. Otherwise render captures the frame and saves on its next
        // call.
        if (!this.building) {
            this.screenshotPending = true;
        }
    }

    @Override
    protected void buildChunks(int minX, int maxX, int minZ, int maxZ) {
        // Builds each chunk that is not yet loaded, checking for stop and cancel before every
        // chunk. Meshes are handed to buildMeshesAsync after each X column rather than once at the
        // end.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!this.chunksRenderer.isChunkLoaded(x, z) && !BackgroundTasks.isStopped() && !this.buildTask.isCancelled()) {
                    this.chunksRenderer.buildChunk(x, z);
                }
            }
            if (!Thread.currentThread().isInterrupted() && !this.buildTask.isCancelled()) {
                this.chunksRenderer.buildMeshesAsync();
            }
        }
    }

    @Override
    public void dispose() {
        // The pool is shut down before the load tasks are cancelled; the base class then releases
        // its own resources.
        BackgroundTasks.shutDownPool();
        cancelChunkTasks();
        super.dispose();
    }

    @Override
    public void settleMinIncrease() {
        // Runs when the held button is released. It clears the flag, recentres the start height on
        // the new range, drops all built chunks, gives the renderer the new lower bound and
        // rebuilds the whole region box. It does nothing if no raise was pending.
        if (this.minLevelIncPending) {
            this.minLevelIncPending = false;
            this.startPosition.y = ((this.maxLevel + this.minLevel) / 2) * 32;
            this.chunksRenderer.clearChunks();
            this.chunksRenderer.setMinY(this.minLevel);
            startBuildAsync(this.minChunkX, this.maxChunkX, this.minChunkZ, this.maxChunkZ);
        }
    }

    @Override
    public void settleMinDecrease() {
        // Same sequence as settleMinIncrease, after a lowering of the minimum.
        if (this.minLevelDecPending) {
            this.minLevelDecPending = false;
            this.startPosition.y = ((this.maxLevel + this.minLevel) / 2) * 32;
            this.chunksRenderer.clearChunks();
            this.chunksRenderer.setMinY(this.minLevel);
            startBuildAsync(this.minChunkX, this.maxChunkX, this.minChunkZ, this.maxChunkZ);
        }
    }

    @Override
    public void settleMaxIncrease() {
        // Same sequence, but the renderer gets the new upper bound through setMaxY.
        if (this.maxLevelIncPending) {
            this.maxLevelIncPending = false;
            this.startPosition.y = ((this.maxLevel + this.minLevel) / 2) * 32;
            this.chunksRenderer.clearChunks();
            this.chunksRenderer.setMaxY(this.maxLevel);
            startBuildAsync(this.minChunkX, this.maxChunkX, this.minChunkZ, this.maxChunkZ);
        }
    }

    @Override
    public void settleMaxDecrease() {
        // Same sequence as settleMaxIncrease, after a lowering of the maximum.
        if (this.maxLevelDecPending) {
            this.maxLevelDecPending = false;
            this.startPosition.y = ((this.maxLevel + this.minLevel) / 2) * 32;
            this.chunksRenderer.clearChunks();
            this.chunksRenderer.setMaxY(this.maxLevel);
            startBuildAsync(this.minChunkX, this.maxChunkX, this.minChunkZ, this.maxChunkZ);
        }
    }

    @Override
    public void decreaseMin() {
        // Stops any running build before the level starts moving, so the old range is not meshed
        // further. The counter preset of 8 makes tickMovement step on the very next frame.
        if (canDecreaseMin()) {
            this.chunksRenderer.cancelBuild();
            cancelBuild();
            this.minLevelDecPending = true;
            this.moveCounter = 8;
        }
    }

    @Override
    public void increaseMin() {
        if (canIncreaseMin()) {
            this.chunksRenderer.cancelBuild();
            cancelBuild();
            this.minLevelIncPending = true;
            this.moveCounter = 8;
        }
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        tickMovement();
        // Capture sequence: clear to white, redraw the chunks once, read the frame, save the
        // chunks, then hand the levels, region counts and world top to the game.
        if (this.screenshotPending) {
            this.screenshotPending = false;
            Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            this.chunksRenderer.render(this.camera, this.radius, 1.0f, 1.0f, 1.0f, 1.0f);
            takeScreenshot();
            // Region counts are inclusive: minChunkX 3 and maxChunkX 5 give 3 regions wide. The Z
            // count is passed before the X count.
            int regionsWide = (this.maxChunkX - this.minChunkX) + 1;
            int regionsHigh = (this.maxChunkZ - this.minChunkZ) + 1;
            saveSelectedChunks();
            this.game.returnWorldResult(this.minLevel, this.maxLevel, regionsHigh, regionsWide, this.chunksRenderer.getWorldTop());
        }
    }

    @Override
    public void show() {
        super.show();
        // Loading starts each time the screen is shown, after the base setup.
        startLoading();
    }

    @Override
    public void increaseMax() {
        // Same pattern as increaseMin, for raising the maximum.
        if (canIncreaseMax()) {
            this.chunksRenderer.cancelBuild();
            cancelBuild();
            this.maxLevelIncPending = true;
            this.moveCounter = 8;
        }
    }

    @Override
    public void decreaseMax() {
        // Same pattern as increaseMin, for lowering the maximum.
        if (canDecreaseMax()) {
            this.chunksRenderer.cancelBuild();
            cancelBuild();
            this.maxLevelDecPending = true;
            this.moveCounter = 8;
        }
    }

    @Override
    public void onBackKey() {
        // Returns to whichever selector the preference names, defaulting to top-down;
        // TapSelectingScreen writes false to this preference when it is constructed. The current
        // path points are carried over.
        boolean is2dMode = Gdx.app.getPreferences("dimensionPrefs").getBoolean("selecting2d", true);
        if (is2dMode) {
            this.game.replaceScreen(new TopDownSelectingScreen(this.game, this.pathPoints));
        } else {
            this.game.replaceScreen(new TapSelectingScreen(this.game, this.pathPoints));
        }
    }
}
