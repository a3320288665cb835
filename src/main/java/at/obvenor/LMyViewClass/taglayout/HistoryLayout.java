/*
 * Shows a list of maps as a row of tappable, single-line text tags inside the ExtendTagLayout it
 * extends. Both public setters first choose which map key gives the tag text, then call showItems,
 * which copies the list and replaces every child view. Each tag's click handlers check the
 * listener fields when the tag is pressed, not when it is built, so listeners can be set before or
 * after the data.
 */
package at.obvenor.LMyViewClass.taglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The search screen's tags: the search history (maps with "historyText", from
 * AppPrefs.getSearchHistory) or the hot keywords (maps with "keyword"). A tap hands the tag's map
 * to the OnItemClickListener, a long press the tag view and its map to the OnItemLongClickListener.
 */
public class HistoryLayout extends ExtendTagLayout {

    /**
     * A new list holding the entries of the list last shown, so later adds or removes on the
     * caller's list do not change it.
     */
    private final List<Map> items = new ArrayList<>();
    /**
     * The key read for each tag's text. The setter called last decides it.
     */
    private String textKey = "historyText";
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public HistoryLayout(Context context) {
        super(context);
    }

    public HistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the search history. */
    public void setDataList(List<Map> dataList) {
        textKey = "historyText";
        showItems(dataList);
    }

    /** Shows the hot keywords. */
    public void setHotSearchList(List<Map> hotList) {
        textKey = "keyword";
        showItems(hotList);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    private void showItems(List<Map> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // Without this, a second call would add its tags after the old ones instead of replacing
        // them.
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // The padding is given in dp and turned into pixels. For example, density 2.0 gives 24 px
        // on the sides and 10 px top and bottom, and the cast drops any fraction.
        int padH = (int) (12 * density);
        int padV = (int) (5 * density);
        for (final Map item : items) {
            Object text = item.get(textKey);
            // A map without the current key gets no tag, so there can be fewer tags than maps in
            // items.
            if (text == null) {
                continue;
            }
            TextView tag = new TextView(getContext());
            tag.setText(text.toString());
            tag.setSingleLine(true);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tag.setTextColor(0xFF424242);
            tag.setPadding(padH, padV, padH, padV);
            tag.setBackgroundResource(R.drawable.l_search_his_text_selector);
            // The lambda captures the map itself, so a tap reports the tag's map rather than a
            // position.
            tag.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.itemClick(item);
                }
            });
            tag.setOnLongClickListener(v -> {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(v, item);
                    // The long press is consumed only when a listener exists. Otherwise it returns
                    // false, and the release can still count as a normal tap.
                    return true;
                }
                return false;
            });
            addView(tag);
        }
    }

    public interface OnItemClickListener {
        void itemClick(Map map);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, Map item);
    }
}
