/*
 * Packs the vertex floats of many keyed chunks into one client-side float buffer, mirrored by a
 * single GL array buffer, and tracks which float ranges each key owns. writeVertices fills the
 * current range from writeOffset up to segmentEnd. When that range is used up it takes the first
 * released range instead, and it records every written range under its key. releaseSegment returns
 * a key's ranges to the free list and joins neighbouring ones. Writes and getBuffer set the dirty
 * flag, so the next bind uploads the buffer before it points the shader attributes at it.
 */
package com.talderex.isometricviewer.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.VertexData;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talderex.isometricviewer.util.Point;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** {@link VertexData} implementation that stores the vertices of many keys in segments of one large buffer object. */
public class SegmentedVertexData implements VertexData {

	/**
	 * Only constructors read this, so setMaxVertices affects only instances built after it is
	 * called; 64800 vertices give 388800 floats in 3D and 324000 in 2D.
	 */
	public static int maxVertices = 64800;

	private static final int positionComponents2D = 2;
	private static final int shadeComponents = 1;
	private static final int positionComponents3D = 3;
	public static final int floatsPerVertex3D = 6; // x y z u v shade
	private static final int texCoordComponents = 2;
	public static final int floatsPerVertex2D = 5;
	private int usage;

	private VertexAttributes attributes;
	private FloatBuffer floatBuffer;
	private ByteBuffer byteBuffer;
	private int floatsPerVertex;
	private boolean dirty = false;
	private boolean bound = false;
	private int bufferHandle;
	public int vertexCount = 0;
	private final HashMap<Point, Array<Point>> segmentsByKey = new HashMap();     // float ranges written for each key
	private final ArrayList<Point> freeSegments = new ArrayList();  // released ranges available for reuse
	private final ArrayList<Point> segmentsToRemove = new ArrayList();
	private int capacityFloats;
	private int byteCapacity;

	/**
	 * writeOffset and segmentEnd are the start and exclusive end, in floats, of the range being
	 * filled; they begin as the whole buffer and switch to a released range once writeOffset
	 * reaches segmentEnd.
	 */
	private int writeOffset = 0;
	private int segmentEnd;

	/**
	 * dimension must be ChunksRenderer.TYPE_3D or TYPE_2D; any other value throws before a GL
	 * buffer is generated. In both layouts shade is a one-component Normal attribute named
	 * a_shade.
	 */
	public SegmentedVertexData (int dimension) {
		if(dimension == ChunksRenderer.TYPE_3D) {
			attributes = new VertexAttributes(
					new VertexAttribute(
							Usage.Position, positionComponents3D, "a_position"),
					new VertexAttribute(
							Usage.TextureCoordinates, texCoordComponents, "a_texCoord0"),
					new VertexAttribute(
							Usage.Normal, shadeComponents, "a_shade"));
			capacityFloats = maxVertices * floatsPerVertex3D;
			floatsPerVertex = floatsPerVertex3D;
		} else if(dimension == ChunksRenderer.TYPE_2D) {
			attributes = new VertexAttributes(
					new VertexAttribute(
							Usage.Position, positionComponents2D, "a_position"),
					new VertexAttribute(
							Usage.TextureCoordinates, texCoordComponents, "a_texCoord0"),
					new VertexAttribute(
							Usage.Normal, shadeComponents, "a_shade"));
			capacityFloats = maxVertices * floatsPerVertex2D;
			floatsPerVertex = floatsPerVertex2D;
		}
		else throw new GdxRuntimeException("Wrong dimension!");
		segmentEnd = capacityFloats;
		// Four bytes per float: 388800 floats in 3D need 1555200 bytes.
		byteCapacity = segmentEnd * 4;


		bufferHandle = Gdx.gl20.glGenBuffer();

		byteBuffer = BufferUtils.newUnsafeByteBuffer(byteCapacity);
		// The float view is created while the byte limit is opened to full capacity, then both
		// limits are put back, the float limit scaled from bytes to floats.
		int limit = byteBuffer.limit();
		((Buffer) byteBuffer).limit(byteBuffer.capacity());
		floatBuffer = byteBuffer.asFloatBuffer();
		((Buffer) byteBuffer).limit(limit);
		((Buffer) floatBuffer).limit(limit / 4);
		setUsage(GL20.GL_STATIC_DRAW);
	}

	@Override
	public void setVertices (float[] vertices, int offset, int count) {
	}

	@Override
	public void updateVertices (int targetOffset, float[] vertices, int sourceOffset, int count) {
	}

	public static void setMaxVertices() {
		maxVertices = 259200;
	}

	/** @return the number of floats written, or {@code floats} unchanged when no space is left. */
	public int writeVertices(Point chunkCoords, FloatBuffer vertices, int floats) {

		// The free list is sorted by start in releaseSegment, so taking index 0 reuses the lowest
		// released range.
		if(writeOffset >= segmentEnd) {
			if (freeSegments.isEmpty()) {
				return floats;
			} else {
				Point firstFree = freeSegments.get(0);
				freeSegments.remove(0);
				writeOffset = firstFree.x;
				segmentEnd = firstFree.y;
				((Buffer) floatBuffer).limit(capacityFloats);
			}
		}

		// make a new entry if none exists for the given key
		if(!segmentsByKey.containsKey(chunkCoords)) {
			// The key is stored as a fresh Point, so later changes to the caller's object cannot
			// alter the map key; the lookup below relies on Point comparing by coordinates.
			segmentsByKey.put(new Point(chunkCoords.x, chunkCoords.y), new Array<Point>());
		}
		((Buffer) floatBuffer).position(writeOffset);
		int copiedFloats = floats;
		// copy at most `floats` amount of elements without overshooting the buffer.
		if(writeOffset + floats >= segmentEnd){
			copiedFloats = segmentEnd - writeOffset;
		}
		segmentsByKey.get(chunkCoords).add(new Point(writeOffset, writeOffset + copiedFloats));
		writeOffset += copiedFloats;
		BufferUtils.copy(vertices, floatBuffer, copiedFloats);
		dirty = true;
		updateVertexCount();
		return copiedFloats;
	}

	/**
	 * Takes the furthest end of any recorded range, so a 3D range ending at float 600 gives
	 * vertexCount 100; with no ranges the count is 0.
	 */
	private void updateVertexCount() {
		int maxsize = 0;
		for (Array<Point> chunkBlocks : segmentsByKey.values()) {
			for (Point segment : chunkBlocks) {
				if(segment.y > maxsize){
					maxsize = segment.y;
				}
			}
		}
		vertexCount = maxsize / floatsPerVertex;
	}

	protected int getUsage(){
		return usage;
	}

	protected void setUsage(int usage) {
		if (bound) throw new GdxRuntimeException("Cannot change usage while VBO is bound");
		this.usage = usage;
	}

	public boolean hasSegment(Point segmentRef) {
		return segmentsByKey.containsKey(segmentRef);
	}

	/**
	 * The key must have recorded ranges (see hasSegment), or the loop reads from null.
	 */
	public void releaseSegment(Point key) {
		for(Point segment : segmentsByKey.get(key)){
			freeSegments.add(segment);
		}
		Collections.sort(freeSegments, new Comparator<Point>() {
			@Override
			public int compare(Point o1, Point o2) {
				return o1.x < o2.x ? -1 : 1;
			}
		});
		// merge adjacent free segments
		for(Point segment : freeSegments){
			for(Point secondSegment : freeSegments){
				if(segment.y == secondSegment.x){
					segment.setY(secondSegment.y);
					segmentsToRemove.add(secondSegment);
				}
			}
		}
		freeSegments.removeAll(segmentsToRemove);
		segmentsToRemove.clear();
		segmentsByKey.remove(key);
	}

	public boolean hasPendingData(){
		// True while writeVertices can still accept floats, either in the current range or in a
		// released one.
		return writeOffset < segmentEnd || !freeSegments.isEmpty();
	}

	@Override public void bind (ShaderProgram shader) {
		bind(shader, null);
	}

	@Override public void bind (ShaderProgram shader, int[] locations) {
		final GL20 gl = Gdx.gl20;

		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufferHandle);
		// The upload covers the whole capacity, not only the changed ranges.
		if (dirty) {
			gl.glBufferData(GL20.GL_ARRAY_BUFFER, byteCapacity, byteBuffer, usage);
			dirty = false;
		}

		final int numAttributes = attributes.size();
		// Without locations, each attribute's location is looked up by alias; with them,
		// locations[i] pairs with attribute i. Negative locations are skipped, and the stride is
		// the full vertex size because the attributes interleave.
		if (locations == null) {
			for (int i = 0; i < numAttributes; i++) {
				final VertexAttribute attribute = attributes.get(i);
				final int location = shader.getAttributeLocation(attribute.alias);
				if (location < 0) continue;
				shader.enableVertexAttribute(location);

				shader.setVertexAttribute(location, attribute.numComponents, attribute.type, attribute.normalized, attributes.vertexSize,
						attribute.offset);
			}
		} else {
			for (int i = 0; i < numAttributes; i++) {
				final VertexAttribute attribute = attributes.get(i);
				final int location = locations[i];
				if (location < 0) continue;
				shader.enableVertexAttribute(location);

				shader.setVertexAttribute(location, attribute.numComponents, attribute.type, attribute.normalized, attributes.vertexSize,
						attribute.offset);
			}
		}
		bound = true;
	}

	public int segmentCount() {
		return segmentsByKey.size();
	}

	@Override public void invalidate () {
		// A new handle replaces the one lost with the GL context; marking dirty makes the next
		// bind re-upload the client-side data into it.
		bufferHandle = Gdx.gl20.glGenBuffer();
		dirty = true;
	}

	@Override public void dispose () {
		GL20 gl = Gdx.gl20;
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		gl.glDeleteBuffer(bufferHandle);
		bufferHandle = 0;
		try {
			BufferUtils.disposeUnsafeByteBuffer(byteBuffer);
		} catch (IllegalArgumentException e) {}
		segmentsByKey.clear();
		freeSegments.clear();
		segmentsToRemove.clear();
	}

	@Override public int getNumVertices () {
		return vertexCount;
	}

	@Override public int getNumMaxVertices () {
		return maxVertices;
	}

	@Override public VertexAttributes getAttributes () {
		return attributes;
	}

	@Override public FloatBuffer getBuffer () {
		dirty = true;
		return floatBuffer;
	}

	@Override public void unbind (ShaderProgram shader) {
		unbind(shader, null);
	}

	@Override public void unbind (ShaderProgram shader, final int[] locations) {
		final GL20 gl = Gdx.gl20;
		final int numAttributes = attributes.size();
		if (locations == null) {
			for (int i = 0; i < numAttributes; i++) {
				shader.disableVertexAttribute(attributes.get(i).alias);
			}
		} else {
			for (int i = 0; i < numAttributes; i++) {
				final int location = locations[i];
				if (location < 0) continue;
				shader.disableVertexAttribute(location);
			}
		}
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		bound = false;
	}
}
