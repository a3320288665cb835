/*
 * Shows avatar bitmaps in an adapter view and lets the user pick one of them. bitmaps and integers
 * are parallel lists indexed by position. In integers, 0 means unselected and any other value
 * means selected, and getView uses that flag to choose the cell background. Clicking an avatar
 * either makes it the only entry flagged 1 or clears its flag. The chosen position, or -1 after a
 * clear, goes to the registered OnItemSelectedListener.
 */
package at.obvenor.usetting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarAdapter extends BaseAdapter {

    /**
     * Set only when a click selects an item; a deselect reports -1 to the listener but leaves this
     * value as it was.
     */
    private int selectedPosition = -1;
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private List<Integer> integers = new ArrayList<Integer>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * The lists are held by reference, so toggleSelection writes its flags into the caller's
     * integers list; both lists need the same length because getView and toggleSelection index
     * both by position.
     */
    public AvatarAdapter(Context context, List<Bitmap> bitmaps, List<Integer> integers) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.integers = integers;
        inflater = LayoutInflater.from(context);
    }

    private OnItemSelectedListener listener;

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused; inflating with a null parent is what the InflateParams
        // suppression above covers.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_avatar, null);
        }
        final ImageView iv_head = (ImageView) convertView.findViewById(R.id.iv_head);

        if (bitmaps != null) {
            try {
                // An index past the end of integers throws here; it is caught and shown as a toast
                // instead of failing the bind.
                if (integers.get(position) == 0) {
                    iv_head.setImageBitmap(bitmaps.get(position));
                    iv_head.setBackgroundColor(context.getResources().getColor(R.color.chat_item_highlight_bg));
                } else {
                    iv_head.setImageBitmap(bitmaps.get(position));
                    iv_head.setBackgroundColor(context.getResources().getColor(R.color.avatar_selected_bg));
                }

            }
            catch (Exception e){
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }

            // Attached on every bind so that a recycled cell always toggles the position it
            // currently shows.
            iv_head.setOnClickListener(v -> {
                toggleSelection(position, iv_head, v);
            });
        }

        return convertView;
    }

    private void toggleSelection(int position, ImageView img, View v) {
        // Selecting clears every flag first so this position is the only 1, then redraws the whole
        // list so the old choice loses its selected background; e.g. flags [1,0,0] and a click on
        // 2 give [0,0,1] and the listener receives 2.
        if (integers.get(position) == 0) {
            for (int i = 0; i < integers.size(); i++) {
                integers.set(i, 0);
            }
            integers.set(position, 1);
            selectedPosition = position;
            listener.onSelected(selectedPosition);

            img.setImageBitmap(bitmaps.get(position));
            img.setBackgroundColor(context.getResources().getColor(R.color.avatar_selected_bg));
            notifyDataSetChanged();
        }else{
            integers.set(position, 0);
            listener.onSelected(-1);
            img.setBackgroundColor(context.getResources().getColor(R.color.chat_item_highlight_bg));
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onSelected(int position);
    }

}
