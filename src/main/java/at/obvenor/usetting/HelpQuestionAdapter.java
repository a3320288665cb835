/*
 * Feeds a list view from a list of maps: each row inflates item_help_type and shows the map's
 * "helpQuestionContent" value in tv_complain_type. A tap on a row is reported by position to the
 * listener given through setListener. Row views are reused by recovering their holder from the
 * view tag.
 */
package at.obvenor.usetting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.obvenor.R;

import java.util.List;
import java.util.Map;

public class HelpQuestionAdapter extends BaseAdapter {

    private Context context;
    private List<Map> helpItems;
    private OnItemClickListener listener;

    HelpQuestionAdapter(Context context, List<Map> helpItems) {
        this.context = context;
        this.helpItems = helpItems;
    }

    @Override
    public int getCount() {
        return helpItems.size();
    }

    @Override
    public Object getItem(int position) {
        return helpItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so it only stays valid while the list keeps its
        // order.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // This holder is filled only when a view is inflated. A recycled view keeps the holder it
        // stored in its tag at inflation, and that holder is read back just below.
        HelpQuestionAdapter.ViewHolder holder = new HelpQuestionAdapter.ViewHolder();
        if (view == null) {
            // Inflating with a null parent drops the root layout parameters from the item layout.
            view = LayoutInflater.from(context).inflate(R.layout.item_help_type, null);
            holder.textView = (TextView) view.findViewById(R.id.tv_complain_type);
            view.setTag(holder);
        }
        HelpQuestionAdapter.ViewHolder holderTmp = (HelpQuestionAdapter.ViewHolder) view.getTag();
        bindItem(position, holderTmp.textView, view);
        return view;
    }

    class ViewHolder {
        private TextView textView;
    }

    private void bindItem(final int position, TextView textView, View view) {

        // Every map must hold a non-null value under "helpQuestionContent", since toString is
        // called on it directly.
        textView.setText(helpItems.get(position).get("helpQuestionContent").toString());
        // The click listener is replaced on every bind, so a recycled view reports its current
        // position and not the one it was first built for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that come before setListener has been called are ignored.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

    }

    void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    interface OnItemClickListener {
        void onItemClick(int position);
    }

}
