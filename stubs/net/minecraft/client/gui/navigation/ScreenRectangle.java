// Stand-in for the game's ScreenRectangle: plain, only what b7_core calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/** An axis-aligned rectangle in GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {

    /** The smallest rectangle holding all four corners after the pose is applied. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int[][] corners = {{left, top}, {left + width, top}, {left, top + height}, {left + width, top + height}};
        for (int[] corner : corners) {
            Vector2f point = pose.transformPosition(corner[0], corner[1], new Vector2f());
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        int x0 = (int) Math.floor(minX);
        int y0 = (int) Math.floor(minY);
        return new ScreenRectangle(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }

    /** The overlap of both rectangles, or null when they do not overlap. */
    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int x0 = Math.max(left, other.left);
        int y0 = Math.max(top, other.top);
        int x1 = Math.min(left + width, other.left + other.width);
        int y1 = Math.min(top + height, other.top + other.height);
        return x0 < x1 && y0 < y1 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }
}
