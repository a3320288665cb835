/*
 * Binds a list of operation-log records, each a map, to rows of a ListView. getView recycles rows
 * through a view holder. It reads the operation, ipAddress and date entries of the record at each
 * position straight from the records list, maps the operation to a label and cuts the date at its
 * first dot.
 */
package at.obvenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.obvenor.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationLogAdapter extends BaseAdapter {

    private List<String> operationTypes = new ArrayList<>();//操作类型
    private List<String> ipAddresses = new ArrayList<>();//IP地址
    private List<String> dates = new ArrayList<>();//操作日期

    /**
     * Kept by reference, so getCount and getView see changes the caller makes to this list, though
     * a redraw still needs notifyDataSetChanged.
     */
    List<Map> records;
    Context context;

    /**
     * Every record must hold non-null operation, ipAddress and date entries. The loop round-trips
     * each record through Gson and calls toString on each entry, so a missing key throws here
     * before any row is drawn.
     */
    public OperationLogAdapter(Context context, List<Map> records) {
        this.records = records;
        this.context = context;
        Gson gson = new Gson();
        for (int i = 0; i < records.size(); i++) {
            String json = gson.toJson(records.get(i));
            Map map = gson.fromJson(json, Map.class);
            String operation = map.get("operation").toString();
            String ipaddress = map.get("ipAddress").toString();
            String date = map.get("date").toString();
        }

    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        OperationViewHolder holder;
        // A new row is inflated and its three text views are cached in a holder only when no
        // recycled view is offered; recycled rows reuse the holder stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.log_item_operation, null);
            holder = new OperationViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.operationType_tx);
            holder.ip = (TextView) convertView.findViewById(R.id.operationIP_tx);
            holder.time = (TextView) convertView.findViewById(R.id.operationTime_tx);
            convertView.setTag(holder);
        } else {
            holder = (OperationViewHolder) convertView.getTag();
        }
        String operation = records.get(i).get("operation").toString();
        // Only "create" and "update" get a label. Any other value leaves the label empty.
        if (operation.equals("create")) {
            holder.type.setText("创建");
        } else if (operation.equals("update")) {
            holder.type.setText("编辑");
        } else {
            holder.type.setText("");
        }
        String ipAddress = records.get(i).get("ipAddress").toString();
        holder.ip.setText("操作IP:" + ipAddress);
        String date = records.get(i).get("date").toString();
        // Drops everything from the first dot on, so "hh:mm:ss.S" becomes "hh:mm:ss". With no dot,
        // indexOf returns -1, substring throws, and the date is shown untrimmed.
        try {
            date = date.substring(0, date.indexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.time.setText(date);
        return convertView;
    }

    /**
     * Holds the row's text views so that recycled rows need no repeated findViewById calls.
     */
    static class OperationViewHolder {
        TextView type;
        TextView ip;
        TextView time;
    }
}
