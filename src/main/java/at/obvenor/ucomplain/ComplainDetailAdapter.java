/*
 * Binds a list of reason maps to rows that show each map's "cdContent" text and a check box. Row i
 * is ticked when i equals the "checkIndex" entry of a state map shared with the owner. The owner
 * changes that entry and calls notifyDataSetChanged, so at most one row matches and the tick
 * moves.
 */
package at.obvenor.ucomplain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import at.obvenor.R;

import java.util.List;
import java.util.Map;

public class ComplainDetailAdapter extends BaseAdapter {
    private List<Map> items;
    private Context context;
    /**
     * The map the caller passes in, kept as the same reference, so changes the owner makes are
     * seen on the next redraw.
     */
    private Map checkState;

    ComplainDetailAdapter(Context context, List<Map> items, Map checkState) {
        this.items = items;
        this.context = context;
        this.checkState = checkState;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = new ViewHolder();
        if (view == null) {
            // get new view
            view = LayoutInflater.from(context).inflate(R.layout.a_u_item_complain_detail, null);
            viewHolder.content = view.findViewById(R.id.tv_complain_type);
            viewHolder.isChecked = view.findViewById(R.id.cb_choose_type);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setViewData(i, viewHolder.content, viewHolder.isChecked);
        return view;
    }

    private void setViewData(int i, TextView content, CheckBox isChecked) {
        // checkIndex is parsed from its string form, so it can be any number type; -1 matches no
        // row and leaves every box clear.
        isChecked.setChecked(i == Integer.valueOf(checkState.get("checkIndex").toString()));
        content.setText(String.valueOf(items.get(i).get("cdContent")));
    }

    class ViewHolder {
        TextView content;
        CheckBox isChecked;
    }
}
