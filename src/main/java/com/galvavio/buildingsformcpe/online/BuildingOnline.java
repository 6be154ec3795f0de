/*
 * A data holder for one online building, shaped for the Firebase database mapper: a public
 * no-argument constructor plus getter and setter pairs. toMap writes the eleven stored fields by
 * name. The @Exclude members stay out of what the mapper reads and writes. Among them is
 * getCreatedTimestampLong, so the timestamp goes out only through toMap and comes in only through
 * setCreatedTimestamp.
 */
package com.galvavio.buildingsformcpe.online;

import android.net.Uri;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of buildings/{category}/{key}. Category and key come from the snapshot's path, the
 * rest of the excluded members are kept only while the building is shown.
 */
public class BuildingOnline {
    private String name;
    private int topY;
    private int bottomY;
    private int chunksOnX;
    private int chunksOnY;
    private int worldTop;
    private String fileBlocksUrl;
    private String imageUrl;
    private String author;
    private int downloads;
    private long createdTimestamp;

    private String category;
    private String key;
    private String deepLink;
    private Uri uri;
    /**
     * The row that shows this building; 0 until set, which is also a valid row.
     */
    private int positionInRecycler;

    /**
     * The database mapper needs this constructor to create an instance before calling the setters.
     */
    public BuildingOnline() {
    }

    /**
     * Leaves createdTimestamp at 0 and every excluded member unset, so set the timestamp before
     * calling toMap if it matters.
     */
    public BuildingOnline(String name, int topY, int bottomY, int chunksOnX, int chunksOnY, int worldTop,
                          String fileBlocksUrl, String imageUrl, String author, int downloads) {
        this.name = name;
        this.topY = topY;
        this.bottomY = bottomY;
        this.chunksOnX = chunksOnX;
        this.chunksOnY = chunksOnY;
        this.worldTop = worldTop;
        this.fileBlocksUrl = fileBlocksUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.downloads = downloads;
    }

    /**
     * Builds a new HashMap on every call. The ints are boxed as Integer, the timestamp as Long,
     * and null strings stay as null values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("topY", topY);
        map.put("bottomY", bottomY);
        map.put("chunksOnX", chunksOnX);
        map.put("chunksOnY", chunksOnY);
        map.put("worldTop", worldTop);
        map.put("fileBlocksUrl", fileBlocksUrl);
        map.put("imageUrl", imageUrl);
        map.put("author", author);
        map.put("downloads", downloads);
        map.put("createdTimestamp", createdTimestamp);
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTopY() {
        return topY;
    }

    public void setTopY(int topY) {
        this.topY = topY;
    }

    public int getBottomY() {
        return bottomY;
    }

    public void setBottomY(int bottomY) {
        this.bottomY = bottomY;
    }

    public int getChunksOnX() {
        return chunksOnX;
    }

    public void setChunksOnX(int chunksOnX) {
        this.chunksOnX = chunksOnX;
    }

    public int getChunksOnY() {
        return chunksOnY;
    }

    public void setChunksOnY(int chunksOnY) {
        this.chunksOnY = chunksOnY;
    }

    public int getWorldTop() {
        return worldTop;
    }

    public void setWorldTop(int worldTop) {
        this.worldTop = worldTop;
    }

    public String getFileBlocksUrl() {
        return fileBlocksUrl;
    }

    public void setFileBlocksUrl(String fileBlocksUrl) {
        this.fileBlocksUrl = fileBlocksUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** null when the building was uploaded anonymously */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    @Exclude
    public long getCreatedTimestampLong() {
        return createdTimestamp;
    }

    @Exclude
    public String getCategory() {
        return category;
    }

    @Exclude
    public void setCategory(String category) {
        this.category = category;
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    @Exclude
    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    @Exclude
    public Uri getUri() {
        return uri;
    }

    @Exclude
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Exclude
    public int getPositionInRecycler() {
        return positionInRecycler;
    }

    @Exclude
    public void setPositionInRecycler(int positionInRecycler) {
        this.positionInRecycler = positionInRecycler;
    }
}
