package at.obvenor.Limagegroup.local;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Side of a square grid cell, as the album grids lay them out: the screen width less a 2 dp gap
 * before, between and after the columns, shared among the columns.
 */
public class GridSizeUtil {

    public static int calcItemSize(int columns) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return (int) ((dm.widthPixels - (columns + 1) * dm.density * 2) / columns);
    }
}
