/*
 * Native float buffer for one batch of vertices, reused through a libGDX Pool: reset zeroes and
 * rewinds it for the next user, and dispose frees the native memory. Alongside the data it keeps a
 * map from Point keys to Point values whose two fields both start as a given y.
 */
package com.talderex.isometricviewer.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pool;
import com.talderex.isometricviewer.View.ChunksRenderer;
import com.talderex.isometricviewer.View.SegmentedVertexData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Poolable native buffer sized for SegmentedVertexData.maxVertices vertices: 6 floats each for
 * dimension 1 and 5 for dimension 0, at 4 bytes per float.
 */
public class VertexBuffer implements Pool.Poolable {

    private ByteBuffer byteBuffer;
    private FloatBuffer floatBuffer;
    /**
     * Keys are copies made in putMapping, so callers may pass a reused Point.
     */
    private HashMap<Point, Point> vertexMap = new HashMap<>();
    private int byteSize;

    /**
     * The size is maxVertices × floats per vertex × 4 bytes; dimensions other than TYPE_3D and
     * TYPE_2D throw.
     */
    public VertexBuffer(int dimension) {

        int floats;

        if (dimension == ChunksRenderer.TYPE_3D) {
            floats = SegmentedVertexData.maxVertices * SegmentedVertexData.floatsPerVertex3D;
        } else if (dimension == ChunksRenderer.TYPE_2D) {

            floats = SegmentedVertexData.maxVertices * SegmentedVertexData.floatsPerVertex2D;
        } else {
            throw new GdxRuntimeException("Wrong dimension!");
        }

        byteSize = floats * 4;
        byteBuffer = BufferUtils.newUnsafeByteBuffer(byteSize);
        // The float view shares the byte buffer's memory but has its own position, which is why
        // reset rewinds both.
        floatBuffer = byteBuffer.asFloatBuffer();
    }

    /**
     * Afterwards the buffers are null, so the object must not be reset or reused; a failure to
     * free is logged, and the map is still cleared.
     */
    public void dispose() {
        try {
            BufferUtils.disposeUnsafeByteBuffer(byteBuffer);
            byteBuffer = null;
            floatBuffer = null;
        } catch (IllegalArgumentException e) {
            Gdx.app.error("tester", "dispose tempBuf: " + e.getMessage());
        }
        vertexMap.clear();
    }

    /**
     * The position counts floats, not bytes.
     */
    public void setPosition(int position) {
        ((Buffer) floatBuffer).position(position);
    }

    /**
     * The key must already be mapped, since the lookup result is used without a null check; only
     * the value's y changes.
     */
    public void setMappedY(Point point, int newY) {
        vertexMap.get(point).setY(newY);
    }

    public HashMap<Point, Point> getVertexMap() {
        return vertexMap;
    }

    public void putMapping(Point key, int y) {
        // Copies the key so later changes to the caller's Point cannot alter the map.
        vertexMap.put(new Point(key.x, key.y), new Point(y, y));
    }

    public FloatBuffer getFloatBuffer() {
        return floatBuffer;
    }

    @Override
    public void reset() {
        // Zeroes all byteSize bytes before rewinding.
        BufferUtils.clear(byteBuffer, byteSize);
        ((Buffer) floatBuffer).position(0);
        ((Buffer) byteBuffer).position(0);
        vertexMap.clear();
    }
}
