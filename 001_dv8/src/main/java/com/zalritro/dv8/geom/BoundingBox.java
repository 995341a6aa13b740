/*
 * Immutable rectangle of cells whose right and bottom edges are derived from the stored origin and
 * size. Equality and hashing use all four stored values, so equal boxes can serve as map or set
 * keys.
 */
package com.zalritro.dv8.geom;

import java.util.Objects;

/**
 * Rectangle of cells given by its left and top cell and its size; right and bottom are inclusive.
 */
public class BoundingBox {

    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public BoundingBox(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The right edge is inclusive. A box at left 2 with width 3 covers columns 2, 3 and 4, so the
     * result is 2 + 3 - 1 = 4. A width of 0 gives left - 1.
     */
    public int getRight() {
        return left + width - 1;
    }

    public int getBottom() {
        return top + height - 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        BoundingBox other = (BoundingBox) obj;
        return left == other.left && top == other.top && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, top, width, height);
    }
}
