/*
 * Shows a building preview over the world and lets the player move it before it is written into
 * the world. The superclass draws the world, while the constructor wraps a native building handle
 * in a second ChunksRenderer, reads the building's block extents and sets up camera2. Each frame,
 * camera2 copies the world camera's position, shifted by pan and floor offset, and turns by the
 * building rotation around the building center. Building chunks near camera2 are built on a
 * background task guarded by the volatile rebuilding flag, and raise or lower requests move the
 * floor one level each time a step fills. advance() turns pan and rotation into a world target and
 * calls putBuilding off the render thread.
 */
package com.talderex.isometricviewer.Screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.talderex.isometricviewer.Game2;
import com.talderex.isometricviewer.DebugLogger;
import com.talderex.isometricviewer.Utils.LevelDB.DatabaseCorruptException;
import com.talderex.isometricviewer.Utils.LevelDB.InvalidArgumentException;
import com.talderex.isometricviewer.Utils.LevelDB.NotFoundException;
import com.talderex.isometricviewer.Utils.LevelDB.NotSupportedException;
import com.talderex.isometricviewer.View.ChunksRenderer;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.controls.RotationAware;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.camera.CameraController2;
import com.talderex.isometricviewer.util.BackgroundTasks;
import com.talderex.isometricviewer.util.Point;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class PlacingScreen extends WorldScreen implements RotationAware {

    /**
     * Multiplier applied to stepSpeed each frame; stepProgress must reach 32, one block, before
     * the floor moves.
     */
    private static final float MOVE_SPEED = 2f;
    protected BoundingBox buildingBounds;
    /**
     * Task currently loading building chunks; loadChunks reads it to check for cancellation.
     */
    private FutureTask<Boolean> pendingTask;
    protected ModelInstance buildingModel;
    protected float rotation = 0;
    protected float panX = 0;
    protected float panZ = 0;

    protected boolean raising = false;
    protected boolean lowering = false;

    /**
     * Set on the render thread by scheduleLoad and cleared on the background thread when loading
     * ends; volatile so the render thread sees the clear, and while it is set no new range is
     * computed or scheduled.
     */
    private volatile boolean rebuilding = false;

    private float stepProgress = 0;
    private int stepSpeed = 0;

    /**
     * Last chunk range applied by updateVisibleChunks; MAX_VALUE marks that no range has been
     * applied yet.
     */
    private int visibleMinX = Integer.MAX_VALUE;
    private int visibleMaxX = Integer.MAX_VALUE;
    private int visibleMinZ = Integer.MAX_VALUE;
    private int visibleMaxZ = Integer.MAX_VALUE;

    /**
     * Center of buildingBounds with x and z snapped to the block grid; camera2 rotates around this
     * point.
     */
    protected Vector3 center = new Vector3();
    protected String buildingDir;
    protected String buildingName;
    protected int bottomY;
    protected int topY;
    protected int maxChunkX;
    protected int maxChunkZ;
    protected int buildingVariant;
    protected PerspectiveCamera camera2;
    private FillViewport viewport2;
    private ChunksRenderer chunksRenderer2;
    protected int leftX;
    protected int rightX;
    protected int frontZ;
    protected int rearZ;
    protected int heightLevels;
    private ModelBatch modelBatch;
    /**
     * Block level the building's bottom sits on; floorOffsetY is kept equal to (currentFloor -
     * bottomY) * 32, the world units camera2 is lowered by.
     */
    protected int currentFloor;
    protected float floorOffsetY;

    /**
     * Creates the native building and returns its handle, which the building ChunksRenderer takes
     * over.
     */
    public native static long nativeCreateBuilding(
            String dir,
            String name,
            boolean points,
            int selectionMode,
            int topY,
            int bottomY,
            int maxChunkX,
            int maxChunkZ);

    public PlacingScreen(Game2 game, int dimension, String vertexShader, String fragmentShader, String buildingVertexShader, String buildingFragmentShader, String buildingDir, String buildingName, int minY, int maxY, int maxSizeX, int maxSizeZ, int variant)
    {
        super(game, true, dimension, vertexShader, fragmentShader);
        this.buildingDir = buildingDir;
        this.buildingName = buildingName;
        this.bottomY = minY;
        this.topY = maxY;
        this.maxChunkX = maxSizeX;
        this.maxChunkZ = maxSizeZ;
        this.buildingVariant = variant;

        // isometric camera for building
        camera2 = new PerspectiveCamera();
        // camera2 copies the world camera's projection so the building and the world line up on
        // screen.
        camera2.near = camera.near;
        camera2.far = camera.far;
        camera2.fieldOfView = camera.fieldOfView;
        viewport2 = new FillViewport(WorldConstants.REFERENCE_WIDTH, WorldConstants.REFERENCE_HEIGHT, camera2);
        viewport2.apply();

        File file = new File(buildingDir, buildingName);

        // The handle is wrapped by chunksRenderer2, and the building's actual bottom and top
        // levels read back from it replace the minY and maxY passed in; the renderer's range is
        // then narrowed to them.
        bottomY = nativeGetBuildingBottomY(
                (chunksRenderer2 = new ChunksRenderer(buildingVertexShader, buildingFragmentShader, dimension,
                        nativeCreateBuilding(buildingDir, buildingName, file.isDirectory(), variant, maxY, minY, maxSizeX, maxSizeZ),
                        minY, maxY)).getHandle());
        topY = nativeGetBuildingTopY(chunksRenderer2.getHandle());
        chunksRenderer2.setMinY(bottomY);
        chunksRenderer2.setMaxY(topY);
        leftX = nativeGetBuildingLeftX(chunksRenderer2.getHandle());
        rightX = nativeGetBuildingRightX(chunksRenderer2.getHandle());
        frontZ = nativeGetBuildingFrontZ(chunksRenderer2.getHandle());
        rearZ = nativeGetBuildingRearZ(chunksRenderer2.getHandle());
        // computeBounds needs the four extents read just above.
        computeBounds();
        // Inclusive count of levels, e.g. bottomY 4 and topY 9 give 6.
        heightLevels  = topY - bottomY + 1;
        modelBatch = new ModelBatch();
        currentFloor  = WorldConstants.toBlockCoordinate(startPosition.y);
        // Example: starting at level 10 with bottomY 4 gives (10 - 4) * 32 = 192.
        floorOffsetY = currentFloor * 32 - bottomY * 32;
        // Pan is in world units, 512 per chunk; e.g. maxChunkZ 8 and player chunk z 3 add (8 - 3)
        // * 512 = 2560 to panZ.
        panX-=chunksRenderer.getPlayerChunkX() * 512;
        panZ+= maxChunkZ * 512 - chunksRenderer.getPlayerChunkZ() * 512;
    }


    private void computeBounds() {

        // Blocks are 32 units; the max side adds 32 to cover the last block, and 0.1 pads every
        // side except the bottom. Example: leftX 2 and rightX 4 give x from 63.9 to 160.1.
        Vector3 min = new Vector3(leftX * 32 - 0.1f, bottomY * 32, frontZ * 32 - 0.1f);
        Vector3 max = new Vector3(rightX * 32 + 32 + 0.1f, topY * 32 + 32 + 0.1f, rearZ * 32 + 32 + 0.1f);
        buildingBounds = new BoundingBox(min, max);

        buildingBounds.getCenter(center);
        center.x = WorldConstants.snapToBlockGrid(center.x);
        center.z = WorldConstants.snapToBlockGrid(center.z);
    }

    /**
     * Builds a translucent red box of buildingBounds; CullFace 0 turns culling off so the inner
     * faces stay visible. Does nothing before the bounds exist; the Model it creates is released
     * in dispose.
     */
    protected void buildBoundsModel() {

        if (buildingBounds != null) {
            ModelBuilder modelBuilder = new ModelBuilder();
            modelBuilder.begin();
            MeshPartBuilder mb = modelBuilder.part(
                    "box",
                    GL20.GL_TRIANGLES,
                    VertexAttributes.Usage.Position | VertexAttributes.Usage.ColorPacked,
                    new Material(ColorAttribute.createDiffuse(1f, 0f, 0f, 0.3f), new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA), new IntAttribute(IntAttribute.CullFace, 0)));
            BoxShapeBuilder.build(mb, buildingBounds);
            buildingModel = new ModelInstance(modelBuilder.end());
        }

    }


    private void updateCamera() {

        viewport2.apply();

        // remove previous rotation so positions match
        camera2.rotateAround(center,Vector3.Y, -rotation);

        // Only the position is reset here; the direction keeps its turn, which is why the rotation
        // is removed above and applied again below.
        camera2.position.set(
                camera.position.x + panX,
                camera.position.y - floorOffsetY,
                camera.position.z + panZ
        );
        // apply rotation so it matches isometric camera
        camera2.rotateAround(center,Vector3.Y, rotation);

        camera2.update();
    }

    @Override
    public void render(float deltaTime) {
        super.render(deltaTime);

        advanceStep();
        updateCamera();
        updateVisibleChunks();
        chunksRenderer2.render(camera2, radius);

        // building
        modelBatch.begin(camera2);
        {
            if (buildingModel != null) {
                modelBatch.render(buildingModel);
            }
        }
        modelBatch.end();


        if (WorldConstants.DEBUG) {
            DebugLogger.getInstance().appendLine("building meshes: ").appendInt(chunksRenderer2.getChunkCount());
        }

    }

    @Override
    public void resize(int width, int height)
    {

        super.resize(width, height);
        // camera2 needs the new size as well, or its projection would stop matching the world
        // view.
        viewport2.update(width,height);
    }

    /**
     * Skipped while a load runs; the visible range fields are only updated past this check, so a
     * change during the load is picked up on a later frame.
     */
    private void updateVisibleChunks() {
        if (rebuilding) {
            return;
        }
        int centerX = WorldConstants.toRegionIndex(camera2.position.x);
        int centerZ = WorldConstants.toRegionIndex(camera2.position.z);

        // Window of radius regions around camera2, clamped to 0..maxChunkX and 0..maxChunkZ; e.g.
        // center 1 and radius 3 give 0..4 when maxChunkX is at least 4.
        int minX = centerX - radius;
        int maxX = centerX + radius;
        int minZ = centerZ - radius;
        int maxZ = centerZ + radius;

        if (minX < 0) minX = 0;
        if (maxX > maxChunkX) maxX = maxChunkX;

        if (minZ < 0) minZ = 0;
        if (maxZ > maxChunkZ) maxZ = maxChunkZ;

        // anything changed ?
        if ( visibleMinX == minX && visibleMaxX == maxX && visibleMinZ == minZ && visibleMaxZ == maxZ) {
            return;
        }

        visibleMinX = minX;
        visibleMaxX = maxX;
        visibleMinZ = minZ;
        visibleMaxZ = maxZ;

        // invalidate out-of-range chunks
        for (Point c : chunksRenderer2.loadedChunks) {
            int cx = c.x;
            int cz = c.y;
            if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) {
                chunksRenderer2.invalidateChunk(c);
            }
        }

        // check if anything needs loading
        boolean needLoad = false;
        // One unloaded chunk is enough to schedule a load of the whole range; loadChunks then
        // skips the chunks already loaded.
        outer:
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!chunksRenderer2.isChunkLoaded(cx, cz)) {
                    needLoad = true;
                    break outer;
                }
            }
        }

        if (needLoad) {
            scheduleLoad(minX, maxX, minZ, maxZ);
        }
    }

    @Override
    public void show() {
        super.show();
        initPlacement();
    }

    /**
     * Called from show() after the superclass has shown the screen.
     */
    protected abstract void initPlacement();
    @Override
    protected abstract CameraController2 createController();

    @Override
    protected abstract ToolbarBase createView();

    @Override
    protected abstract CameraControls createListener();

    protected void stopLowering() {
        lowering = false;
        stepProgress = 0;
    }

    protected void stopRaising() {
        raising = false;
        stepProgress = 0;
    }

    // turns the building by a quarter around its center
    protected void rotateBuilding() {
        if (rotation == 0) {
            rotation = 90;
        } else if (rotation == 90) {
            rotation = 180;
        } else if (rotation == 180) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 0;
        }
        // Turns camera2 at once by the added quarter so its accumulated turn equals rotation,
        // which updateCamera removes and reapplies every frame.
        camera2.rotateAround(center, Vector3.Y, 90f);
    }

    /**
     * Lowers one level while above level 0, moving floorOffsetY by one block to stay in step;
     * returns false at level 0.
     */
    protected boolean lowerFloor() {

        if (currentFloor > 0) {
            currentFloor--;
            floorOffsetY-=32;
            return true;
        }
        return false;
    }

    /**
     * The building's top must stay below the world top: with worldTop 256 and heightLevels 20 the
     * floor can rise to 236. At the limit a toast shows the top and false is returned.
     */
    protected boolean raiseFloor() {
        if (currentFloor + heightLevels < chunksRenderer.getWorldTop()) {
            currentFloor++;
            floorOffsetY+=32;
            return true;
        } else {
            game.showMaxHeightToast(chunksRenderer.getWorldTop());
        }
        return false;
    }

    /**
     * stepSpeed times MOVE_SPEED is added to stepProgress each frame in advanceStep.
     */
    protected void startLowering(int speed) {
        stepSpeed = speed;


        lowering = true;
        stepProgress = 32; // trigger immediately on the next step

    }

    protected void startRaising(int speed) {
        stepSpeed = speed;
        raising = true;
        stepProgress = 32; // trigger immediately on the next step
    }

    // moves the floor by one level each time the step progress fills a cell
    private void advanceStep() {

        // Raising wins if both flags are set. Example: speed 4 adds 8 a frame, so after the
        // immediate first step the floor moves every fourth frame.
        if (raising) {

            stepProgress += stepSpeed * MOVE_SPEED;
            if (stepProgress >= 32) {
                stepProgress = 0;
                raiseFloor();
            }
        } else if (lowering) {
            stepProgress += stepSpeed * MOVE_SPEED;
            if (stepProgress >= 32) {
                stepProgress = 0;
                lowerFloor();
            }
        }
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    /**
     * Building extents in block coordinates, read from the native building handle.
     */
    public native int nativeGetBuildingLeftX(long building);
    public native int nativeGetBuildingRightX(long building);
    public native int nativeGetBuildingFrontZ(long building);
    public native int nativeGetBuildingRearZ(long building);

    public native int nativeGetBuildingBottomY(long building);
    public native int nativeGetBuildingTopY(long building);

    /**
     * Runs on the background task. Chunks are built one by one, skipped once BackgroundTasks is
     * stopped or the task is cancelled, and the meshes are then built together by
     * buildMeshesAsync.
     */
    private void loadChunks(int minX, int maxX, int minZ, int maxZ) {
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!chunksRenderer2.isChunkLoaded(cx, cz)) {
                    if (!BackgroundTasks.isStopped() && !pendingTask.isCancelled()) {
                        chunksRenderer2.buildChunk(cx, cz);
                    }
                }
            }
        }
        if (chunksRenderer2 != null && !Thread.currentThread().isInterrupted() && !pendingTask.isCancelled()) {
            chunksRenderer2.buildMeshesAsync();
        }
    }

    /**
     * Only one load runs at a time: rebuilding is set before submitting and cleared by the task
     * after loadChunks returns. pendingTask is assigned before submitTask runs, so loadChunks can
     * read it.
     */
    private void scheduleLoad(final int minX, final int maxX, final int minZ, final int maxZ) {
        if (rebuilding) return;
        rebuilding = true;
        BackgroundTasks.submitTask(pendingTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                loadChunks(minX, maxX, minZ, maxZ);
                rebuilding = false;
                return true;
            }
        }));
    }

    /**
     * Subtracts x and z from startPosition together with the chunk offsets the constructor applied
     * to panX and panZ: playerChunkX * 512 for x and (maxChunkZ - playerChunkZ) * 512 for z.
     */
    protected void shiftTarget(float x, float z) {

        startPosition.x-=(x + ((chunksRenderer.getPlayerChunkX()) * 512));
        startPosition.z-=(z - ((maxChunkZ * 512) - (chunksRenderer.getPlayerChunkZ()) * 512));
    }

    @Override
    public void advance() {

        // Input is removed and the world view hidden before the placement runs on a background
        // task.
        removeInputs();
        building = true;
        worldView.hide();
        BackgroundTasks.submitTask(new FutureTask<Boolean>(() -> {

            long startNanos = System.nanoTime();

            // Rotation 0 uses the pan as it is; the other rotations add a correction built from
            // center and the world size in units. Example for 180: maxChunkX 4 and center.x 400
            // add 4 * 512 - 800 = 1248 to targetX.
            float targetX = panX;
            float targetZ = panZ;
            if (rotation == 90) {
                targetX -= (center.x - ((maxChunkZ * 512) - center.z));
                targetZ += (center.x - center.z);
            } else if (rotation == 180) {
                targetX += ((maxChunkX * 512) - center.x * 2);
                targetZ += (maxChunkZ * 512 - center.z * 2);
            } else if (rotation == 270) {
                targetX += (center.z - center.x);
                targetZ -= (center.z - (maxChunkX * 512 - center.x));
            }

            try {
                chunksRenderer2.putBuilding(chunksRenderer.getHandle(), (int) rotation ,targetX, currentFloor, targetZ);
            } catch (IOException | DatabaseCorruptException | NotFoundException | NotSupportedException | InvalidArgumentException e) {
                // Errors are shown, and finishWithSuccess is still called afterwards.
                game.reportError(e);
            }

            // Logs the placement time in milliseconds.
            Gdx.app.log("tester","put took: "+((System.nanoTime()-startNanos)/1000000L));
            game.finishWithSuccess();

            return true;
        }));
    }

    @Override
    public void panLeft(float by) {
        panX -= by;
    }

    @Override
    public void panForward(float by) {
        panZ -= by;
    }

    @Override
    public void dispose() {
        super.dispose();
        modelBatch.dispose();
        if (buildingModel != null) {
            buildingModel.model.dispose();
        }
        chunksRenderer2.releaseAll();
    }
}
