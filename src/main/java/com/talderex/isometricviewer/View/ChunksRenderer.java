/*
 * Turns chunk geometry produced by a native object, addressed by handle, into drawable vertex
 * stores and draws them. buildChunk opens a range for the chunk in a pooled VertexBuffer through
 * setCursor, runs the native 2D or 3D build, and closes the range. getFloatBuffer moves on to a
 * fresh pooled mesh once the native vertex position reaches vertexLimit. buildMeshesAsync then
 * copies every recorded range into SegmentedVertexData stores on the render thread and returns the
 * meshes to the pool, and render draws those stores; invalidateChunk drops a chunk's segments, and
 * loadedChunks records which chunk coordinates have been built.
 */
package com.talderex.isometricviewer.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Pool;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.Utils.LevelDB.DatabaseCorruptException;
import com.talderex.isometricviewer.Utils.LevelDB.InvalidArgumentException;
import com.talderex.isometricviewer.Utils.LevelDB.NotFoundException;
import com.talderex.isometricviewer.Utils.LevelDB.NotSupportedException;
import com.talderex.isometricviewer.util.Assets;
import com.talderex.isometricviewer.util.BackgroundTasks;
import com.talderex.isometricviewer.util.NativeResource;
import com.talderex.isometricviewer.util.Point;
import com.talderex.isometricviewer.util.VertexBuffer;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/**
 * Renders chunks from vertex buffers (VBOs) with libGDX.
 */
public class ChunksRenderer extends NativeResource {

    /**
     * The dimension picks the vertexLimit formula and which native build call buildChunk makes;
     * any other value builds nothing.
     */
    public static final int TYPE_2D = 0;
    public static final int TYPE_3D = 1;

    /**
     * Shared by all instances and filled once, by the first isAnisotropicSupported call made while
     * a GL context exists; maxAnisotropy stays 1 when the extension is missing.
     */
    private static boolean anisotropicSupported;
    private static boolean anisotropicChecked;
    private static float maxAnisotropy = 1.0f;

    private static final String PROJ_VIEW_UNIFORM = "u_projViewTrans";
    private static final String CAMERA_POS_UNIFORM = "u_cameraPosition";
    private static final String DIFFUSE_TEXTURE_UNIFORM = "u_diffuseTexture";
    private static final String PLAYER_RADIUS_UNIFORM = "u_playerRadius";
    private static final String FOG_COLOR_UNIFORM = "u_fogColor";

    private int dimension;
    private Texture atlasTexture;
    private ShaderProgram shader;

    /**
     * A concurrent set, so other threads can query it while chunks are built; it holds its own
     * copies of the keys, made in markChunkLoaded.
     */
    public final Set<Point> loadedChunks = Collections.newSetFromMap(new ConcurrentHashMap<Point, Boolean>());

    /**
     * Native vertex position at which getFloatBuffer switches to a new mesh; the same value is
     * handed to the native side in the constructor.
     */
    private final int vertexLimit;
    /**
     * Y bounds passed only to the 3D build; the defaults cover 0 to 255.
     */
    private int maxY = 255;
    private int minY = 0;
    /**
     * Filled on the first getPlayerPosition call and then reused.
     */
    private Vector3 playerPosition;
    /**
     * Key of the chunk whose vertices are being written; the range of vertices it owns in
     * currentMesh starts at the offset recorded by setCursor.
     */
    private Point cursor = new Point();

    /**
     * Mesh being filled; null between builds, so the next setCursor takes a fresh one from the
     * pool.
     */
    private VertexBuffer currentMesh;
    private Pool<VertexBuffer> meshPool;
    /**
     * allMeshes holds every mesh the pool ever created, so releaseAll can dispose pooled ones too;
     * usedMeshes holds the meshes filled since the last freeUsedMeshes, in fill order.
     */
    private Array<VertexBuffer> allMeshes = new Array<>();
    private Array<VertexBuffer> usedMeshes = new Array<>();

    private Array<SegmentedVertexData> chunks = new Array<>();
    /**
     * Static, so all renderers share one monitor; it guards the copy out of usedMeshes and the
     * caller's wait for it.
     */
    private static final Object LOCK = new Object();
    private FutureTask<Boolean> buildTask;

    /**
     * Creates the renderer.
     *
     * @param vertex    vertex shader source
     * @param fragment  fragment shader source
     * @param dims      dimension (2D/3D)
     */
    private ChunksRenderer(String vertex, String fragment, int dims) {
        dimension   = dims;
        // Example: if maxVertices were 100, the 3D limit is 100 * 6 - 18 = 582 and the 2D limit is
        // 100 * 5 - 15 = 485.
        vertexLimit = dims == TYPE_3D
                ? SegmentedVertexData.maxVertices * 6 - 18
                : SegmentedVertexData.maxVertices * 5 - 15;

        // Each newly made mesh is also recorded in allMeshes, because meshes parked in the pool
        // are otherwise not reachable for disposal.
        meshPool = new Pool<VertexBuffer>() {
            @Override protected VertexBuffer newObject() {
                VertexBuffer mesh = new VertexBuffer(dimension);
                allMeshes.add(mesh);
                return mesh;
            }
        };

        atlasTexture = Assets.getInstance().getBlocksTexture();
        // With pedantic off, libGDX ignores uniforms the shader does not declare instead of
        // throwing; the flag is global to all ShaderProgram instances.
        ShaderProgram.pedantic = false;
        shader = new ShaderProgram(vertex, fragment);
        // A compile failure is only logged; construction carries on.
        if (!shader.isCompiled()) {
            Gdx.app.error("tester", "shader not compiled: " + shader.getLog());
        }
    }

    /**
     * Creates the renderer and sets the vertex limit in the native part.
     * @param vertex    vertex shader source
     * @param fragment  fragment shader source
     * @param dims      dimension
     * @param ref       handle of the native object
     */
    public ChunksRenderer(String vertex, String fragment, int dims, long ref) {
        this(vertex, fragment, dims);
        // The handle must be set before nativeSetVertexLimit, which passes it to the native side.
        handle = ref;
        nativeSetVertexLimit(handle, vertexLimit);
    }

    /**
     * Creates the renderer with a Y range (used in 3D mode).
     * @param vertex   vertex shader source
     * @param fragment fragment shader source
     * @param dims     dimension
     * @param ref      handle of the native object
     * @param minY     lower Y bound
     * @param maxY     upper Y bound
     */
    public ChunksRenderer(String vertex, String fragment, int dims, long ref, int minY, int maxY) {
        this(vertex, fragment, dims, ref);
        // Assigned after the delegated constructor, so these bounds replace the 0 to 255 defaults
        // for later 3D builds.
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Returns every filled mesh to the pool and resets the native vertex position to 0, so the
     * next setCursor starts a new mesh at offset 0.
     */
    private void freeUsedMeshes() {

        meshPool.freeAll(usedMeshes);
        usedMeshes.clear();
        currentMesh = null;
        nativeSetVertexPosition(handle,0);
    }

    private void flushCurrentMesh() {
        if (currentMesh != null && cursor != null) {
            // Records the current native vertex position as the end of the cursor chunk's range;
            // buildMeshesAsync reads the mapping's x as the start and y as the end.
            currentMesh.setMappedY(cursor, nativeGetVertexPosition(handle));
        }
    }

    private SegmentedVertexData findAvailableChunk() {
        // Reuses the first store that reports hasPendingData and creates a new store only when
        // none does.
        for (final SegmentedVertexData chunk : chunks) {
            if (chunk.hasPendingData()) return chunk;
        }
        return createChunk();
    }

    public static boolean isAnisotropicSupported() {
        // Skipped while Gdx.gl is null, so the check is retried on a later call instead of caching
        // a false answer.
        if (!anisotropicChecked && Gdx.gl != null) {
            if (Gdx.graphics.supportsExtension("GL_EXT_texture_filter_anisotropic")) {
                anisotropicSupported = true;
                FloatBuffer maxAnisotropyBuf = BufferUtils.newFloatBuffer(16);
                Gdx.gl20.glGetFloatv(GL20.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropyBuf);
                // The query writes into a 16-float buffer, and only its first value is kept.
                maxAnisotropy = maxAnisotropyBuf.get(0);
            }
            anisotropicChecked = true;
        }
        return anisotropicSupported;
    }

    private SegmentedVertexData createChunk() {
        SegmentedVertexData chunk = new SegmentedVertexData(dimension);
        chunks.add(chunk);
        return chunk;
    }

    private void removeEmptyChunks() {
        // Walks backwards so that removing an entry does not shift the entries still to be
        // visited; each removed store is also disposed.
        for (int i = chunks.size - 1; i >= 0; i--) {
            SegmentedVertexData chunk = chunks.get(i);
            if (chunk.segmentCount() == 0) {
                chunks.removeValue(chunk, true);
                chunk.dispose();
            }
        }
    }

    private void markChunkLoaded(Point key) {
        // Stores a new Point, so the set does not share the caller's key object.
        loadedChunks.add(new Point(key.x, key.y));
    }

    public static void initUVMap() {
        // Runs only while the native UV map is empty, so later calls do nothing.
        if (ChunksRenderer.nativeUVMapIsEmpty()) {
            Array<TextureAtlas.AtlasRegion> atlas = Assets.getInstance().getBlocksAtlas().getRegions();
            float[] uv = new float[6];
            for (int i = 0; i < atlas.size; ++i) {
                TextureAtlas.AtlasRegion ar = atlas.get(i);
                uv[0] = ar.getU();
                uv[1] = ar.getV();
                uv[2] = ar.getU2();
                uv[3] = ar.getV2();
                // The last two slots are reciprocals: a region 16 pixels wide gives 1 / 16 =
                // 0.0625, and a texture 1024 wide gives about 0.000977.
                uv[4] = 1.0f / ar.getRegionWidth();
                uv[5] = 1.0f / Assets.getInstance().getBlocksTexture().getWidth();
                ChunksRenderer.nativeSetUV(ar.name, uv);
            }
        }
    }

    /**
     * Consecutive chunks share currentMesh until it fills up or is freed; each chunk's start is
     * taken from the native vertex position at the time of the call.
     */
    private void setCursor(Point key) {
        cursor = key;
        if (currentMesh == null) {
            currentMesh = meshPool.obtain();
            usedMeshes.add(currentMesh);
            nativeSetVertexPosition(handle,0);
        }
        currentMesh.putMapping(cursor, nativeGetVertexPosition(handle));
    }

    /** Returns the current number of chunks in the list. */
    public int getChunkCount() {
        return chunks.size;
    }

    /**
     * Clears all stored chunks.
     */
    public void clearChunks() {
        for (final SegmentedVertexData chunk : chunks) {
            chunk.dispose();
        }
        chunks.clear();
        loadedChunks.clear();
    }

    /**
     * Builds the vertex data for chunk (cx, cy).
     *
     * @param cx chunk X
     * @param cy chunk Z
     */
    public void buildChunk(int cx, int cy) {
        Point key = new Point(cx, cy);
        // The cursor must be set before the native build so that getFloatBuffer knows which chunk
        // the vertices belong to, and the range is closed only after the build returns.
        setCursor(key);
        if (dimension == TYPE_3D) {
            nativeBuildChunk3D(handle, cx, cy, minY, maxY);
        } else if (dimension == TYPE_2D) {
            nativeBuildChunk2D(handle, cx, cy);
        }
        flushCurrentMesh();
        // The chunk is marked loaded even when the dimension matched neither build call.
        markChunkLoaded(key);
    }

    /**
     * Puts a building into the world (helper).
     */
    public void putBuilding(long worldRef, int rotation, float x, int floorY, float z)
            throws IOException, DatabaseCorruptException, NotFoundException,
            NotSupportedException, InvalidArgumentException {
        nativePutBuildingInMinecraft(handle, worldRef, rotation, x, floorY, z);
    }

    /** Draws all chunks with the default fog colour. */
    public void render(PerspectiveCamera cam, int playerRadius) {
        render(cam, playerRadius, WorldConstants.skyRed, WorldConstants.skyGreen, WorldConstants.skyBlue, 1f);
    }

    /**
     * Draws all chunks with the given fog colour.
     *
     * @param r  red component
     * @param g  green component
     * @param b  blue component
     * @param a  alpha
     */
    public void render(PerspectiveCamera cam, int playerRadius, float r, float g, float b, float a) {
        // Depth testing and back-face culling are turned on only for this pass and switched off
        // again at the end.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_BACK);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);

        shader.begin();
        shader.setUniformMatrix(PROJ_VIEW_UNIFORM, cam.combined);
        // The fourth component is 1.1881 divided by the square of the far plane; with cam.far =
        // 100 it is 1.1881 / 10000 = 0.00011881.
        shader.setUniformf(CAMERA_POS_UNIFORM,
                cam.position.x,
                cam.position.y,
                cam.position.z,
                1.1881f / (cam.far * cam.far));
        shader.setUniformf(PLAYER_RADIUS_UNIFORM, playerRadius);

        // The atlas is bound to unit 0, which is the unit later given to the diffuse sampler;
        // anisotropy is set on the bound texture on every frame.
        atlasTexture.bind(0);
        if (isAnisotropicSupported()) {
            Gdx.gl20.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropy);
        }
        shader.setUniformi(DIFFUSE_TEXTURE_UNIFORM, 0);
        shader.setUniformf(FOG_COLOR_UNIFORM, r, g, b, a);

        // Each store draws its vertexCount vertices as plain triangles from index 0.
        for (final SegmentedVertexData chunk : chunks) {
            chunk.bind(shader);
            Gdx.gl20.glDrawArrays(GL20.GL_TRIANGLES, 0, chunk.vertexCount);
            chunk.unbind(shader);
        }

        shader.end();
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Invalidates the given chunk (drops its data).
     *
     * @param chunk   chunk coordinate
     */
    public void invalidateChunk(Point chunk) {
        // Nothing happens once background tasks are stopped. A chunk's vertices may be spread over
        // several stores, so each store holding the chunk releases its segment, and stores left
        // with no segments are disposed.
        if (!BackgroundTasks.isStopped()) {
            loadedChunks.remove(chunk);
            for (int i = 0; i < chunks.size; ++i) {
                SegmentedVertexData cd = chunks.get(i);
                if (cd.hasSegment(chunk)) {
                    cd.releaseSegment(chunk);
                }
            }
            removeEmptyChunks();
       }
    }

    /**
     * Tells whether the given chunk is loaded.
     *
     * @param cx chunk X
     * @param cy chunk Z
     * @return true if the chunk is in loadedChunks
     */
    public boolean isChunkLoaded(int cx, int cy) {
        return loadedChunks.contains(new Point(cx, cy));
    }

    /** Cancels the mesh build task and frees the temporary buffers. */
    public void cancelBuild() {
        // cancel(true) may interrupt a running task; the meshes are freed either way.
        if (buildTask != null) buildTask.cancel(true);
        freeUsedMeshes();
    }

    public void setMinY(int minY) {
        this.minY = minY;
    }

    /** Moves the vertices from the temporary buffers into the chunks on the render thread and waits. */
    public void buildMeshesAsync() {
        // Runs on the render thread. For each mapping it copies the range from x up to y into
        // stores, looping because writeVertices can take fewer vertices than asked. Example: range
        // 100 to 1300 with a store that accepts 1000 gives writes of 1000 and then 200 into a
        // second store.
        buildTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                synchronized (LOCK) {
                    for (final VertexBuffer mesh : usedMeshes) {
                        for (Map.Entry<Point, Point> e : mesh.getVertexMap().entrySet()) {
                            Point key = e.getKey();
                            int offset = e.getValue().x;
                            int remaining = e.getValue().y - offset;
                            do {
                                SegmentedVertexData cd = findAvailableChunk();
                                mesh.setPosition(offset);
                                int written = cd.writeVertices(key, mesh.getFloatBuffer(), remaining);
                                offset += written;
                                remaining -= written;
                            } while (remaining != 0);
                        }
                    }
                    // Freeing resets the native vertex position, so the next build starts over at
                    // offset 0.
                    freeUsedMeshes();
                    LOCK.notify();
                }
                return true;
            }
        }) {
            // Wakes the caller once the task has run or was cancelled, when isDone already holds.
            @Override protected void done() {
                synchronized (LOCK) { LOCK.notifyAll(); }
            }
        };
        if (!BackgroundTasks.isStopped()) {
            // LOCK is taken before posting so that the render thread cannot finish and notify
            // before the wait begins. wait releases LOCK while sleeping, letting the task enter.
            // Waits come in 500 ms slices, so a stop is noticed even without a notify. The method
            // must not run on the render thread, because the posted task cannot run there while
            // this loop waits.
            synchronized (LOCK) {
                Gdx.app.postRunnable(buildTask);
                try { while (!buildTask.isDone() && !BackgroundTasks.isStopped()) LOCK.wait(500); }
                catch (InterruptedException e) { Gdx.app.error("tester", "interrupt createMeshesFromTempBuffers"); }
            }
        }
    }

    /** Frees the native resources. */
    @Override protected void releaseHandle(long ref) {
        nativeDispose(ref);
    }

    /** Returns the FloatBuffer that vertices are written to. */
    public FloatBuffer getFloatBuffer() {
        // Returns null once background tasks are stopped, and expects setCursor to have provided a
        // current mesh.
        if (BackgroundTasks.isStopped()) return null;
        // When the limit is reached, the chunk's range in the old mesh is closed and a new range
        // for the same cursor is opened at offset 0 of a fresh mesh, so one chunk can span several
        // meshes.
        if (nativeGetVertexPosition(handle) >= vertexLimit) {
                if (currentMesh != null) {
                    currentMesh.setMappedY(cursor, nativeGetVertexPosition(handle));
                }
                currentMesh = meshPool.obtain();
                usedMeshes.add(currentMesh);
                nativeSetVertexPosition(handle, 0);
                currentMesh.putMapping(cursor, nativeGetVertexPosition(handle));
        }
        return currentMesh.getFloatBuffer();
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    /** Destroys the renderer completely and frees all its resources. */
    public void releaseAll() {
        // The build is cancelled and the stores are cleared before the meshes are disposed, and
        // close() runs last so releaseHandle frees the native object after the Java resources.
        cancelBuild();
        clearChunks();
        // The pool resets the meshes it discards, so it is cleared while their buffers still exist.
        meshPool.clear();
        for (final VertexBuffer mesh : allMeshes) {
            mesh.dispose();
        }
        currentMesh = null;
        cursor      = null;
        usedMeshes.clear();
        allMeshes.clear();
        shader.dispose();
        close();
    }

    /**
     * Chunk coordinates are read straight from the native object on each call.
     */
    public int getPlayerChunkX() {
        return nativeGetPlayerChunkX(handle);
    }

    public int getPlayerChunkZ() {
        return nativeGetPlayerChunkZ(handle);
    }

    public Vector3 getPlayerPosition() {
        // Computed once and cached, so later native player moves are not reflected. The factors
        // reduce to multiplying by 32: a native x of 10 gives 320, and a native y of 10 gives 320
        // + 32 = 352.
        if (playerPosition == null) {
            playerPosition = new Vector3(
                    nativeGetPlayerX(handle) / 32.0f / 16 * 512 * 32,
                    nativeGetPlayerY(handle) / 32.0f / 16 * 512 * 32 + 32,
                    nativeGetPlayerZ(handle) / 32.0f / 16 * 512 * 32);
        }
        return playerPosition;
    }

    /** Returns the number of loaded chunks. */
    public int getLoadedChunkCount() {
        return loadedChunks.size();
    }

    public int getTopY() {
        return nativeGetTopY(handle);
    }

    public int getWorldTop() {
        return nativeGetWorldTop(handle);
    }

    private native int nativeGetTopY(long ref);
    private native int nativeGetWorldTop(long ref);
    private native void nativeBuildChunk2D(long ref, int chunkX, int chunkY);
    private native void nativeBuildChunk3D(long ref, int chunkX, int chunkY, int minY, int maxY);
    private native void nativePutBuildingInMinecraft(long ref, long worldRef, int rotation, float x, int floorY, float z)
            throws IOException, DatabaseCorruptException, NotFoundException, NotSupportedException,
           InvalidArgumentException;
    private native void nativeSetVertexLimit(long ref, int vertexLimit);
    private native void nativeSetVertexPosition(long ref, int vertexPosition);
    private native int nativeGetVertexPosition(long ref);
    public static native void nativeSetUV(String tile, float[] uv);
    public static native boolean nativeUVMapIsEmpty();
    private native int nativeGetPlayerChunkX(long ref);
    private native int nativeGetPlayerChunkZ(long ref);
    private native int nativeGetPlayerChunkY(long ref);
    private native float nativeGetPlayerX(long ref);
    private native float nativeGetPlayerY(long ref);
    private native float nativeGetPlayerZ(long ref);
    private native void nativeDispose(long ref);
}
