package at.obvenor.Limagegroup.local;

import at.obvenor.MyApplication;

/**
 * Side of a square grid cell, as the album grids lay them out: the screen width less a 2 dp gap
 * before, between and after the columns, shared among the columns.
 */
public class GridSizeUtil {

    public static int calcItemSize(int columns) {
        return (int) ((MyApplication.screenWidth - (columns + 1) * MyApplication.density * 2) / columns);
    }
}
