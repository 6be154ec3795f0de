/*
 * Finds world folders inside one directory and offers static helpers to copy, delete and recognise
 * world folders, which WorldBackups calls from a background task. The constructor scans at once,
 * filling the worlds list and the hasWorlds flag. reload clears both and rescans the same
 * directory, and getWorlds hands out that same list, so holders see the new contents. A folder
 * counts as a world when it holds levelname.txt or level.dat, the same test isWorldFolder applies.
 * The NBT helpers convert between a level compound tag and LevelData by tag name, and read
 * LastPlayed from a level.dat file.
 */
package com.talderex.isometricviewer;

import android.util.Log;

import com.badlogic.gdx.Gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nbt.lib.tags.ByteTag;
import nbt.lib.tags.CompoundTag;
import nbt.lib.tags.FloatTag;
import nbt.lib.tags.IntTag;
import nbt.lib.tags.LongTag;
import nbt.lib.tags.StringTag;
import nbt.lib.tags.Tag;
import nbt.lib.tags.stream.NBTInputStream;

@SuppressWarnings("unused")
public class WorldScanner {

    private ArrayList<WorldInfo> worlds = new ArrayList<>();
    /**
     * One 1024-byte buffer is shared by every copyRecursive call, including nested ones. Each file
     * passes through it in chunks of at most 1024 bytes, so a 2500-byte file takes reads of 1024,
     * 1024 and 452 bytes.
     */
    private static byte[] buffer = new byte[1024];
    private File worldsDir;
    /**
     * Set only when scanWorlds adds at least one world; reload resets it before rescanning.
     */
    private boolean hasWorlds = false;

    /**
     * Scanning happens in the constructor, so getWorlds is filled as soon as the object exists; a
     * missing directory is created and leaves the list empty.
     */
    public WorldScanner(String worldsDirPath) {
        worldsDir = new File(worldsDirPath);
        scanWorlds(worldsDir);
    }

    /**
     * Returns the value of the first child tag named LastPlayed, or 0 when there is none. A child
     * with that name that is not a LongTag makes the cast throw ClassCastException.
     */
    private long readLastPlayed(CompoundTag levelTag) {
        for (Tag tag : levelTag.getValue()) {
            if (tag.getName().equals("LastPlayed")) {
                LongTag lastPlayed = (LongTag) tag;
                return lastPlayed.getValue();
            }
        }
        return 0;
    }

    /**
     * Writes exactly 25 named tags, matching the list capacity, and takes LevelName from worldName
     * rather than from data. Tags kept in data's unhandledTags are not added to the compound.
     */
    private CompoundTag buildLevelTag(LevelData data, String worldName) {
        ArrayList<Tag> list = new ArrayList<>(25);
        list.add(new IntTag("DayCycleStopTime", data.getDayCycleStopTime()));
        list.add(new IntTag("GameType", data.getGameType()));
        list.add(new LongTag("LastPlayed", data.getLastPlayed()));
        list.add(new StringTag("LevelName", worldName));
        list.add(new IntTag("Platform", data.getPlatform()));
        list.add(new LongTag("RandomSeed", data.getRandomSeed()));
        list.add(new LongTag("SizeOnDisk", data.getSizeOnDisk()));
        list.add(new IntTag("SpawnX", data.getSpawnX()));
        list.add(new IntTag("SpawnY", data.getSpawnY()));
        list.add(new IntTag("SpawnZ", data.getSpawnZ()));
        list.add(new IntTag("StorageVersion", data.getStorageVersion()));
        list.add(new LongTag("Time", data.getTime()));
        list.add(new IntTag("Dimension", data.getDimension()));
        list.add(new IntTag("Generator", data.getGenerator()));
        list.add(new IntTag("LimitedWorldOriginX", data.getLimitedOriginX()));
        list.add(new IntTag("LimitedWorldOriginY", data.getLimitedOriginY()));
        list.add(new IntTag("LimitedWorldOriginZ", data.getLimitedOriginZ()));
        list.add(new LongTag("currentTick", data.getCurrentTick()));
        list.add(new ByteTag("hasBeenLoadedInCreative", data.getHasBeenLoadedInCreative()));
        list.add(new FloatTag("lightningLevel", data.getLightningLevel()));
        list.add(new IntTag("lightningTime", data.getLightningTime()));
        list.add(new FloatTag("rainLevel", data.getRainLevel()));
        list.add(new IntTag("rainTime", data.getRainTime()));
        list.add(new ByteTag("spawnMobs", data.getSpawnMobs()));
        list.add(new LongTag("worldStartCount", data.getWorldStartCount()));
        return new CompoundTag("", list);
    }

    private void scanWorlds(File dir) {

        // listFiles returns null when the path does not exist or is not a directory. In that case
        // mkdir tries to create it, and the scan ends with no worlds until reload is called.
        File[] files = dir.listFiles();
        if (files == null)
            dir.mkdir();
        if (files == null || files.length == 0)
            return;

        for (File file : files) {
            if (file.isDirectory()) {
                // levelname.txt takes precedence: its first line becomes the name passed to
                // WorldInfo. An empty file, where readLine returns null, adds nothing even if
                // level.dat is also present, because the level.dat branch is not reached.
                File checkFile = new File(file, "levelname.txt");
                if (checkFile.exists()) {
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(checkFile));
                        String line = reader.readLine();
                        if (line != null) {
                            // WorldInfo receives the folder name, the first line, the folder's
                            // last-modified time and an icon path made by appending
                            // WorldInfo.WORLD_ICON_FILE to the folder's absolute path.
                            worlds.add(new WorldInfo(file.getName(), line, file.lastModified(), file.getAbsolutePath() + "/" + WorldInfo.WORLD_ICON_FILE));
                            hasWorlds = true;
                        }
                        reader.close();
                    } catch (FileNotFoundException e) {
                        Gdx.app.log("Err", "File not found");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without levelname.txt, a level.dat file is enough, and the folder name is
                    // used in both name arguments; folders with neither file are skipped.
                    checkFile = new File(file, "level.dat");
                    if (checkFile.exists()) {
                        worlds.add(new WorldInfo(file.getName(), file.getName(), file.lastModified(), file.getAbsolutePath() + "/" + WorldInfo.WORLD_ICON_FILE));
                        hasWorlds = true;
                    }
                }
            }
        }

    }


    /**
     * Rebuilds directories by recursing into each child name, and copies files byte for byte,
     * overwriting any existing file at dest. Files already in dest that are absent from src stay.
     * WorldBackups therefore deletes an existing target world folder first, so the result matches
     * src.
     */
    public static void copyRecursive(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            // mkdirs also creates missing parents, and an existing dest directory is reused. A
            // failure to create it aborts the whole copy with IOException, which WorldBackups
            // reports through onFailed.
            if (!dest.exists() && !dest.mkdirs())
                throw new IOException("Cannot create dir " + dest.getAbsolutePath());
            String[] list = src.list();
            for (int i = 0; i < list.length; ++i)
                copyRecursive(new File(src, list[i]), new File(dest, list[i]));
        } else {
            File parent = dest.getParentFile();
            // Creating the parent lets a single file be copied to a path whose folders do not
            // exist yet.
            if (parent != null && !parent.exists() && !parent.mkdirs())
                throw new IOException("Cannot create dir " + parent.getAbsolutePath());
            try (InputStream is = new FileInputStream(src);
                 OutputStream os = new FileOutputStream(dest)) {
                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // len bytes actually read.
                while ((len = is.read(buffer)) > 0)
                    os.write(buffer, 0, len);
            }
        }

    }

    /**
     * Parses level.dat as NBT and logs its LastPlayed value. The method returns 0 whether or not
     * reading succeeds, and I/O errors are only printed.
     */
    private long logLastPlayed(File levelDat) {
        try (FileInputStream fis = new FileInputStream(levelDat);
             NBTInputStream nbtInputStream = new NBTInputStream(fis)) {
            // The root is expected to be a compound tag; any other root type throws
            // ClassCastException, which the IOException handlers do not catch.
            CompoundTag levelTag = (CompoundTag) nbtInputStream.readTag();
            Log.i("tester", "last time played " + readLastPlayed(levelTag));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Copies each child tag into LevelData by exact, case-sensitive name, casting it to the tag
     * type that field expects, so a tag of another type throws ClassCastException. Names not
     * listed are printed and kept in unhandledTags in the order met. Fields with no matching tag
     * keep LevelData's defaults, such as -1 for dayCycleStopTime.
     */
    private LevelData parseLevelData(CompoundTag data) {

        LevelData ld = new LevelData();

        for (Tag tag : data.getValue()) {
            String name = tag.getName();
            if (name.equals("DayCycleStopTime")) {
                ld.setDayCycleStopTime(((IntTag) tag).getValue());
            } else if (name.equals("GameType")) {
                ld.setGameType(((IntTag) tag).getValue());
            } else if (name.equals("LastPlayed")) {
                ld.setLastPlayed(((LongTag) tag).getValue());
            } else if (name.equals("LevelName")) {
                ld.setLevelName(((StringTag) tag).getValue());
            } else if (name.equals("Platform")) {
                ld.setPlatform(((IntTag) tag).getValue());
            } else if (name.equals("RandomSeed")) {
                ld.setRandomSeed(((LongTag) tag).getValue());
            } else if (name.equals("SizeOnDisk")) {
                ld.setSizeOnDisk(((LongTag) tag).getValue());
            } else if (name.equals("SpawnX")) {
                ld.setSpawnX(((IntTag) tag).getValue());
            } else if (name.equals("SpawnY")) {
                ld.setSpawnY(((IntTag) tag).getValue());
            } else if (name.equals("SpawnZ")) {
                ld.setSpawnZ(((IntTag) tag).getValue());
            } else if (name.equals("StorageVersion")) {
                ld.setStorageVersion(((IntTag) tag).getValue());
            } else if (name.equals("Time")) {
                ld.setTime(((LongTag) tag).getValue());
            } else if (name.equals("Dimension")) {
                ld.setDimension(((IntTag) tag).getValue());
            } else if (name.equals("Generator")) {
                ld.setGenerator(((IntTag) tag).getValue());
            } else if (name.equals("LimitedWorldOriginX")) {
                ld.setLimitedOriginX(((IntTag) tag).getValue());
            } else if (name.equals("LimitedWorldOriginY")) {
                ld.setLimitedOriginY(((IntTag) tag).getValue());
            } else if (name.equals("LimitedWorldOriginZ")) {
                ld.setLimitedOriginZ(((IntTag) tag).getValue());
            } else if (name.equals("currentTick")) {
                ld.setCurrentTick(((LongTag) tag).getValue());
            } else if (name.equals("hasBeenLoadedInCreative")) {
                ld.setHasBeenLoadedInCreative(((ByteTag) tag).getValue());
            } else if (name.equals("lightningLevel")) {
                ld.setLightningLevel(((FloatTag) tag).getValue());
            } else if (name.equals("lightningTime")) {
                ld.setLightningTime(((IntTag) tag).getValue());
            } else if (name.equals("rainLevel")) {
                ld.setRainLevel(((FloatTag) tag).getValue());
            } else if (name.equals("rainTime")) {
                ld.setRainTime(((IntTag) tag).getValue());
            } else if (name.equals("spawnMobs")) {
                ld.setSpawnMobs(((ByteTag) tag).getValue());
            } else if (name.equals("worldStartCount")) {
                ld.setWorldStartCount(((LongTag) tag).getValue());
            } else {
                System.out.println("Unhandled level tag: " + name + ":" + tag);
                // Unknown tags are stored as plain Objects in the list, so readers must cast them
                // back to Tag.
                ld.getUnhandledTags().add(tag);
            }
        }

        return ld;
    }

    /**
     * Deletes children before their directory, because File.delete removes a directory only when
     * it is empty. Null input is ignored. A delete that fails leaves that entry in place without
     * reporting it.
     */
    public static void deleteRecursive(File rootDir) {
        if (rootDir == null)
            return;
        if (rootDir.isDirectory()) {
            for (File file : rootDir.listFiles()) {
                deleteRecursive(file);
            }
        }
        rootDir.delete();
    }

    /**
     * Uses the same two marker files as scanWorlds. A folder holding either one counts, and a
     * missing path returns false.
     */
    public static boolean isWorldFolder(File dir) {
        return dir.exists() && (new File(dir, "levelname.txt").exists() || new File(dir, "level.dat").exists());
    }

    /**
     * Returns the live list, not a copy; reload clears and refills this same object.
     */
    public ArrayList<WorldInfo> getWorlds() {
        return worlds;
    }

    /**
     * Clearing the list rather than replacing it keeps references from getWorlds valid. hasWorlds
     * is reset before the rescan, so a scan that finds nothing reports no worlds.
     */
    public void reload() {
        if (worlds != null && worlds.size() > 0)
            worlds.clear();
        hasWorlds = false;
        scanWorlds(worldsDir);
    }

    public boolean hasWorlds() {
        return hasWorlds;
    }

    /**
     * Holds one level's settings as filled by parseLevelData and read back by buildLevelTag. As a
     * non-static inner class, each instance belongs to a WorldScanner instance.
     */
    private class LevelData {

        // default values
        private int dayCycleStopTime = -1;
        private int gameType;
        private long lastPlayed;
        private String levelName;
        private int platform;
        private long randomSeed;
        private long sizeOnDisk;
        private int spawnX;
        private int spawnY;
        private int spawnZ;
        private int storageVersion;
        private long time;
        private int dimension = 0;
        private int limitedOriginX;
        private int limitedOriginY;
        private int limitedOriginZ;
        private long currentTick;
        private byte hasBeenLoadedInCreative;
        private float lightningLevel;
        private int lightningTime;
        private float rainLevel;
        private int rainTime;
        private byte spawnMobs;
        private long worldStartCount;
        /**
         * Collects tags whose names parseLevelData does not recognise. getUnhandledTags returns
         * this list itself, and parseLevelData adds to it in place.
         */
        private List<Object> unhandledTags = new ArrayList<>();
        /**
         * Zero, like dimension; both explicit defaults equal what Java assigns to an int field
         * anyway.
         */
        private int generator = 0;

        /**
         * @return the currentTick
         */
        public long getCurrentTick() {
            return currentTick;
        }

        public int getDayCycleStopTime() {
            return dayCycleStopTime;
        }

        public int getDimension() {
            return dimension;
        }

        public List<Object> getUnhandledTags() {
            return unhandledTags;
        }

        public int getGameType() {
            return gameType;
        }

        public int getGenerator() {
            return generator;
        }

        public byte getHasBeenLoadedInCreative() {
            return hasBeenLoadedInCreative;
        }

        public long getLastPlayed() {
            return lastPlayed;
        }

        public String getLevelName() {
            return levelName;
        }

        public float getLightningLevel() {
            return lightningLevel;
        }

        public int getLightningTime() {
            return lightningTime;
        }

        public int getLimitedOriginX() {
            return limitedOriginX;
        }

        public int getLimitedOriginY() {
            return limitedOriginY;
        }

        public int getLimitedOriginZ() {
            return limitedOriginZ;
        }

        public int getPlatform() {
            return platform;
        }

        public float getRainLevel() {
            return rainLevel;
        }

        public int getRainTime() {
            return rainTime;
        }

        public long getRandomSeed() {
            return randomSeed;
        }

        public long getSizeOnDisk() {
            return sizeOnDisk;
        }

        public byte getSpawnMobs() {
            return spawnMobs;
        }

        public int getSpawnX() {
            return spawnX;
        }

        public int getSpawnY() {
            return spawnY;
        }

        public int getSpawnZ() {
            return spawnZ;
        }

        public int getStorageVersion() {
            return storageVersion;
        }

        public long getTime() {
            return time;
        }

        public long getWorldStartCount() {
            return worldStartCount;
        }

        /**
         * @param currentTick the currentTick to set
         */
        public void setCurrentTick(long currentTick) {
            this.currentTick = currentTick;
        }

        /**
         * @param dayCycleStopTime the dayCycleStopTime to set
         */
        public void setDayCycleStopTime(int dayCycleStopTime) {
            this.dayCycleStopTime = dayCycleStopTime;
        }

        /**
         * @param gameType the gameType to set
         */
        public void setGameType(int gameType) {
            this.gameType = gameType;
        }

        /**
         * @param generator the generator to set
         */
        public void setGenerator(int generator) {
            this.generator = generator;
        }

        /**
         * @param hasBeenLoadedInCreative the hasBeenLoadedInCreative to set
         */
        public void setHasBeenLoadedInCreative(byte hasBeenLoadedInCreative) {
            this.hasBeenLoadedInCreative = hasBeenLoadedInCreative;
        }

        /**
         * @param lastPlayed the lastPlayed to set
         */
        public void setLastPlayed(long lastPlayed) {
            this.lastPlayed = lastPlayed;
        }

        /**
         * @param levelName the levelName to set
         */
        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        /**
         * @param lightningLevel the lightningLevel to set
         */
        public void setLightningLevel(float lightningLevel) {
            this.lightningLevel = lightningLevel;
        }

        /**
         * @param lightningTime the lightningTime to set
         */
        public void setLightningTime(int lightningTime) {
            this.lightningTime = lightningTime;
        }

        /**
         * @param limitedOriginX the limitedOriginX to set
         */
        public void setLimitedOriginX(int limitedOriginX) {
            this.limitedOriginX = limitedOriginX;
        }

        /**
         * @param limitedOriginY the limitedOriginY to set
         */
        public void setLimitedOriginY(int limitedOriginY) {
            this.limitedOriginY = limitedOriginY;
        }

        /**
         * @param limitedOriginZ the limitedOriginZ to set
         */
        public void setLimitedOriginZ(int limitedOriginZ) {
            this.limitedOriginZ = limitedOriginZ;
        }

        /**
         * @param platform the platform to set
         */
        public void setPlatform(int platform) {
            this.platform = platform;
        }

        /**
         * @param rainLevel the rainLevel to set
         */
        public void setRainLevel(float rainLevel) {
            this.rainLevel = rainLevel;
        }

        /**
         * @param rainTime the rainTime to set
         */
        public void setRainTime(int rainTime) {
            this.rainTime = rainTime;
        }

        /**
         * @param randomSeed the randomSeed to set
         */
        public void setRandomSeed(long randomSeed) {
            this.randomSeed = randomSeed;
        }

        /**
         * @param sizeOnDisk the sizeOnDisk to set
         */
        public void setSizeOnDisk(long sizeOnDisk) {
            this.sizeOnDisk = sizeOnDisk;
        }

        /**
         * @param spawnMobs the spawnMobs to set
         */
        public void setSpawnMobs(byte spawnMobs) {
            this.spawnMobs = spawnMobs;
        }

        /**
         * @param spawnX the spawnX to set
         */
        public void setSpawnX(int spawnX) {
            this.spawnX = spawnX;
        }

        /**
         * @param spawnY the spawnY to set
         */
        public void setSpawnY(int spawnY) {
            this.spawnY = spawnY;
        }

        /**
         * @param spawnZ the spawnZ to set
         */
        public void setSpawnZ(int spawnZ) {
            this.spawnZ = spawnZ;
        }

        /**
         * @param storageVersion the storageVersion to set
         */
        public void setStorageVersion(int storageVersion) {
            this.storageVersion = storageVersion;
        }

        /**
         * @param time the time to set
         */
        public void setTime(long time) {
            this.time = time;
        }

        /**
         * @param value the dimension to set
         */
        public void setDimension(int value) {
            this.dimension = value;
        }

        /**
         * @param worldStartCount the worldStartCount to set
         */
        public void setWorldStartCount(long worldStartCount) {
            this.worldStartCount = worldStartCount;
        }

    }


}
