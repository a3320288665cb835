/*
 * Binds complaint-category maps to rows that show the "ctContent" text and an arrow icon. Each map
 * holds its sub-reasons under "detail". That value is turned to text and parsed back with Gson to
 * count the sub-reasons. The arrow is hidden only when a category has no sub-reasons and its text
 * lacks the 侵权 keyword, the same keyword the detail screen uses for its tort layout.
 */
package at.obvenor.ucomplain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.R;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class ComplainTypeAdapter extends BaseAdapter {
    private List<Map> items;
    private Context context;

    ComplainTypeAdapter(Context context, List<Map> items) {
        this.items = items;
        this.context = context;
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
            view = LayoutInflater.from(context).inflate(R.layout.a_u_item_complain_type, null);
            viewHolder.type = view.findViewById(R.id.tv_complain_type);
            viewHolder.next = view.findViewById(R.id.iv_next);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setViewData(i, viewHolder.type, viewHolder.next);
        // The same recycled view is returned, now filled for row i.
        return view;
    }

    private void setViewData(int i, TextView type, ImageView next) {
        String ctContent = String.valueOf(items.get(i).get("ctContent"));
        type.setText(ctContent);
        // String.valueOf turns whatever is stored under "detail" into text for Gson to parse.
        String details = String.valueOf(items.get(i).get("detail"));
        // Parsed as a raw List; only its size is used here.
        List<Map> detail = new Gson().fromJson(details, List.class);
        // Example: a category without 侵权 whose detail is "[]" hides the arrow. One sub-reason, or
        // the keyword, shows it.
        if (!ctContent.contains("侵权") && detail.size() == 0) {
            // INVISIBLE, not GONE, keeps the icon's space so row text stays aligned.
            next.setVisibility(View.INVISIBLE);
        } else {
            // recycled rows may have been hidden before
            next.setVisibility(View.VISIBLE);
        }
    }

    class ViewHolder {
        TextView type;
        ImageView next;
    }
}
