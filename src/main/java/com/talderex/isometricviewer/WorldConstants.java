/*
 * Holds constants and static helpers shared across the viewer. A block is 32 world units, a chunk
 * 16 blocks and REGION_SIZE 512 units. The helpers turn a float world coordinate into a region
 * index, a block index, a block position within a chunk or a value snapped to the block grid. It
 * also keeps preference names and keys, toast type codes, the Mode enum passed between activities,
 * and timing and buffer sizes; allowDebugLogging is its one mutable field.
 */
package com.talderex.isometricviewer;

public final class WorldConstants {

    public static final String encodedKeyA = "KzFWgkozBwQ";
    public static final String encodedKeyB = "W1D19NELoAc";
    public static final String encodedKeyC = "ZhfW6qqlqos";
    public static final String encodedKeyD = "P0_EIxf3Xxk";
    public static final float REFERENCE_WIDTH = 1280f;
    public static final float REFERENCE_HEIGHT = 720;
    public static final int BLOCK_SIZE = 32;
    public static final int CHUNK_SIZE_BLOCKS = 16;
    /**
     * 32 times 16, so 512 world units.
     */
    public static final int REGION_SIZE = BLOCK_SIZE * CHUNK_SIZE_BLOCKS;
    public static final int MAX_BLOCK_ID_SOMETHING_UNUSED = 256;
    /**
     * Only compared for equality in AndroidLauncher.showToast, so the values just need to stay
     * distinct.
     */
    public static final int TOAST_CODE_INFO = 5122;
    public static final int TOAST_CODE_EXIT_WORLD = 123532;
    public static final int TOAST_CODE_ERROR = 15212;
    public static final int TOAST_CODE_WARNING = 5927;
    public static final String DIMENSION_PREFS_NAME = "dimensionPrefs";
    public static final String HELP_PREFS_NAME = "helpPrefs";
    public static final String PLACING_2D_KEY = "placing2d";
    public static final String PLACING_3D_KEY = "placing3d";
    public static final String SELECTING_2D_KEY = "selecting2d";

    /**
     * Set to false by each AndroidLauncher.onCreate.
     */
    public static boolean allowDebugLogging;

    /**
     * Sent as a Serializable intent extra under AndroidLauncher.MODE_KEY.
     */
    public enum Mode {SELECTING, PLACING, REVIEWING, RESTORING}

    public static final float skyRed = 0.564f;
    public static final float skyGreen = 0.792f;
    public static final float skyBlue = 0.976f;
    public static final float unitScale = 1.0f;

    public static final int retryCount = 4;

    public static final long NANOS_PER_SECOND = 1_000_000_000L;
    public static final long HALF_SECOND_NANOS = NANOS_PER_SECOND / 2;
    public static final long QUARTER_SECOND_NANOS = NANOS_PER_SECOND / 4;

    public static final boolean DEBUG = false;

    public static final int chunkSize = 16;
    /**
     * 50, 70 and 100 milliseconds, in nanoseconds.
     */
    public static final long shortDelayNanos = 50_000_000L;
    public static final long mediumDelayNanos = 70_000_000L;
    public final static long longDelayNanos = 100_000_000L;// 10 times per sec
    public static final int defaultSpacing = 16;
    /**
     * 65,536 bytes; largeBufferSize below is 3 times 32,768, so 98,304.
     */
    public static final int bufferCapacity = 32 * 2 * 1024;
    public static final int pageSize = 4 * 1024;
    private static final int maxChunkBytes = 32 * 1024;
    public static final int largeBufferSize = 3 * maxChunkBytes;
    private static final String BUILDING_NAME = "building";
    public static final String BUILDING_PNG_NAME = "building.png";
    public static final String BUILDING_JPEG_NAME = "building.jpeg";

    /**
     * Floors, so negatives go down: 700 gives 1, and -1 gives -1.
     */
    public static int toRegionIndex(float coordinate) {
        return (int) Math.floor(coordinate / REGION_SIZE);
    }

    /**
     * Accepts exactly these nine ids; any other id is false.
     */
    public static boolean isSupportedBlockId(int blockId) {
        return blockId == 1
                || blockId == 5
                || blockId == 12
                || blockId == 17
                || blockId == 35
                || blockId == 43
                || blockId == 44
                || blockId == 159
                || blockId == 241;
    }

    /**
     * Math.round rounds halves upward: 48 gives 1.5 and then 2, while -48 gives -1.5 and then -1.
     */
    public static int toBlockCoordinate(float worldCoordinate) {
        return Math.round(worldCoordinate / BLOCK_SIZE);
    }

    public static int toChunkLocalBlock(float worldCoordinate) {
        // The remainder keeps the coordinate's sign, so a negative result is shifted by 16 into 0
        // to 15. For -40: -1.25, floored to -2, then 14.
        int localBlock = (int) Math.floor((worldCoordinate % REGION_SIZE) / BLOCK_SIZE);
        return localBlock < 0 ? localBlock + CHUNK_SIZE_BLOCKS : localBlock;
    }

    /**
     * Rounds away from zero to a multiple of 32: 40 gives 64, -40 gives -64, and 0 stays 0.
     */
    public static int snapToBlockGrid(float coordinate) {
        float blockCoordinate = coordinate / BLOCK_SIZE;
        int wholeBlocks = (int) (coordinate <= 0 ? Math.floor(blockCoordinate) : Math.ceil(blockCoordinate));
        return wholeBlocks * BLOCK_SIZE;
    }

    /**
     * Always rounds down: 40 gives 32, and -40 gives -64.
     */
    public static int floorToBlockGrid(float coordinate) {
        return (int) Math.floor(coordinate / BLOCK_SIZE) * BLOCK_SIZE;
    }
}
