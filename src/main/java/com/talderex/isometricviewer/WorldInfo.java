/*
 * Holds one world's folder, name, icon path and finish time, orders worlds by that time and
 * formats it for display.
 */
package com.talderex.isometricviewer;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Date;

//simple plain info holder for a world
public class WorldInfo implements Comparable<WorldInfo> {
    /**
     * One short date-and-time format in the default locale, shared by all instances.
     */
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public static final String WORLD_ICON_FILE = "world_icon.jpeg";

    private String name, folder, iconPath;
    private Date date;

    /**
     * finishDate is milliseconds since the epoch, as Date expects.
     */
    public WorldInfo(String folder, String name, long finishDate, String iconPath) {
        this.folder = folder;
        this.name = name;
        this.date = new Date(finishDate);
        this.iconPath = iconPath;
    }

    /**
     * Ascending: an earlier date sorts first, and equal dates compare as 0.
     */
    @Override
    public int compareTo(@NonNull WorldInfo worldInfo) {
        return getDate().compareTo(worldInfo.getDate());
    }

    public Date getDate() {
        return date;
    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getFormattedDate() {
        return dateFormat.format(date);
    }
}
