package at.obvenor.Limagegroup.cloud;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The item animator of the date-grouped picture grids (cloud album, local album, search results).
 * The callers set its add, remove and change durations.
 */
public class GroupItemAnimator extends DefaultItemAnimator {
}
