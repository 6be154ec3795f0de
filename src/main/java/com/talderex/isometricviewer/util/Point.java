/*
 * Mutable pair of ints used as a hash key, notably for (block id, data) pairs. Point.of returns
 * one shared instance that each call overwrites, so it suits lookups only; anything stored needs
 * its own Point.
 */
package com.talderex.isometricviewer.util;

public class Point {

    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * For example, (5, 3) hashes to 5048. Different pairs can share a hash, such as (1, 0) and (0,
     * 1009), and equals tells them apart.
     */
    private static int hash(int blockId, int damage) {
        return blockId * 1009 + damage;
    }

    /**
     * Holder delays creating the shared instance until Point.of is first used.
     */
    private static class Holder {
        static final Point ZERO = new Point();
    }

    public static Point of(int blockId, int damage) {
        return Holder.ZERO.set(blockId, damage);
    }

    public Point set(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Point) {
            Point p = (Point) o;
            return p.x == x && p.y == y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hash(x, y);
    }

    @Override
    public String toString() {
        return "x: " + x + " y:" + y;
    }
}
