/*
 * Shows scan history records in a ListView. getView reads each record's time, content, type name,
 * sweep type and code type, and passes them to bindScanItem to fill the title, main line, optional
 * second line and time. It then asks GoodsImageLoader to draw the code image. bindScanItem chooses
 * the title by first testing the content against UrlFilter's group, add-user and stamp checks,
 * then falling back to the sweep type, type name and code type.
 */
package at.obvenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.UrlFilter;
import at.obvenor.R;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.usetting.ScanRecord;
import at.obvenor.util.GoodsImageLoader;

import java.util.Calendar;
import java.util.List;

public class ScanRecordAdapter extends BaseAdapter {

    Context context;
    List<ScanRecord> scanRecords;

    public ScanRecordAdapter(Context context, List<ScanRecord> scanRecords) {
        this.context = context;
        this.scanRecords = scanRecords;
    }

    @Override
    public int getCount() {
        return scanRecords.size();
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
        ScanViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.scan_list_item, null);
            holder = new ScanViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.scanTitle_tv);
            holder.user = (TextView) convertView.findViewById(R.id.scanUser_tv);
            holder.contentTime = (TextView) convertView.findViewById(R.id.scanContentTime_tv);
            holder.time = (TextView) convertView.findViewById(R.id.scanTime_tv);
            holder.qrCode = (ImageView) convertView.findViewById(R.id.scanQRCode_iv);
            convertView.setTag(holder);
        } else {
            holder = (ScanViewHolder) convertView.getTag();
        }
        String scanTime = scanRecords.get(i).getTime();
        String codeContent = scanRecords.get(i).getContent();
        String scannerId = String.valueOf(scanRecords.get(i).getTypeName());
        int codeType = scanRecords.get(i).getSweepType();
        String symbologyIdentifier = scanRecords.get(i).getCodeType();
        // Set before the try, so the image view gets its background even when binding fails.
        holder.qrCode.setBackgroundResource(R.drawable.qrcode_bg);
        try {
            // The loader gets the record's content unchanged, because bindScanItem only reassigns
            // its own codeContent parameter.
            bindScanItem(holder, codeContent, scanTime, codeType, symbologyIdentifier, scannerId);
            GoodsImageLoader.getInstance(context).display(holder.qrCode, codeContent, symbologyIdentifier, R.drawable.gray, 200, 200);
        } catch (Exception e) {
            e.printStackTrace();
            holder.title.setText("");
            holder.user.setText("");
            holder.time.setText("");
            holder.contentTime.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void bindScanItem(ScanViewHolder holder, String codeContent, String scanTime, int codeType, String symbologyIdentifier, String scannerId) {
        String title = "";
        String contentText = "";
        // The order of the branches matters: content that passes one of the three message tests
        // never reaches the type-based titles below.
        if (UrlFilter.isGroupMessage(codeContent)) {
            title = ShareUrlParser.parseGroupName(codeContent);
            String groupId = ShareUrlParser.parseId(codeContent);
            codeContent = groupId;
        } else if (UrlFilter.isAddUserMessage(codeContent)) {
            title = "好友二维码";
            // The id is the text between "Id=" and ",Nick=", and the name is the text between
            // "Nick=" and ",From=". If any marker is missing, indexOf gives -1 and substring
            // throws, which getView catches.
            String userId = codeContent.substring(codeContent.indexOf("Id=") + 3, codeContent.indexOf(",Nick="));
            String userName = codeContent.substring(codeContent.indexOf("Nick=") + 5, codeContent.indexOf(",From="));
            codeContent = "时空印用户:" + userId;
            contentText = userName;
        } else if (UrlFilter.isStampMessage(codeContent)) {
            // For stamp content, the decoded title is shown, the main line shows the user, and the
            // second line shows the content's time in formatDate form.
            title = ShareUrlParser.parseOther(codeContent);
            title = MessageCodec.urlDecode(title);
            String user = ShareUrlParser.parseUser(codeContent);
            contentText = ShareUrlParser.parseTime(codeContent);
            contentText = formatDate(contentText);
            codeContent = user;
        } else {
            // For sweep type 1, the title depends on the code type, except for card formats, where
            // a "permanent_code" type name picks interchange_card. Other sweep types check the
            // type name first and then the code type. A null code type is handled before the
            // switch, because switching on a null String throws.
            if (codeType == 1) {
                if (ScanRecord.isCardFormat(symbologyIdentifier)) {
                    if (scannerId.equals("permanent_code")) {
                        title = context.getString(R.string.interchange_card);
                    } else {
                        title = context.getString(R.string.phone_number);
                    }
                } else if (ScanRecord.isExternalFormat(symbologyIdentifier)) {
                    title = context.getString(R.string.EMAIL);
                } else {
                    title = context.getString(R.string.phone_number);
                }
            } else {
                if (scannerId.equals("permanent_code")) {
                    title = context.getString(R.string.permanent_code);
                } else if (scannerId.equals("anti_fake_code")) {
                    title = context.getString(R.string.anti_fake_code);
                } else if (symbologyIdentifier == null) {
                    title = context.getString(R.string.barcode);
                } else {
                    switch (symbologyIdentifier) {
                        case "QR_CODE":
                            title = context.getString(R.string.barcode);
                            break;
                        default:
                            if (ScanRecord.isExternalFormat(symbologyIdentifier)) {
                                title = context.getString(R.string.external_barcode);
                            } else {
                                title = context.getString(R.string.barcode);
                            }
                            break;
                    }
                }
            }
        }
        String time = formatTime(scanTime);
        holder.title.setText(title);
        holder.user.setText(codeContent);
        holder.time.setText(time);
        // The second line is shown only when contentText is non-empty, and only the add-user and
        // stamp branches set it.
        if (contentText.equals("")) {
            holder.contentTime.setVisibility(View.GONE);
        } else {
            holder.contentTime.setVisibility(View.VISIBLE);
            holder.contentTime.setText(contentText);
        }
    }

    /**
     * Expects at least 14 digits laid out as year, month, day, hour, minute and second, so
     * "YYYYMMDDhhmmss" becomes "YYYY/MM/DD hh:mm:ss". A shorter string throws.
     */
    private String formatDate(String time) {
        String year = time.substring(0, 4);
        String mouth = time.substring(4, 6);
        String day = time.substring(6, 8);
        String hour = time.substring(8, 10);
        String minute = time.substring(10, 12);
        String second = time.substring(12, 14);

        return year + "/" + mouth + "/" + day + " " + hour + ":" + minute + ":" + second;
    }

    /**
     * Reads fixed positions of a "yyyy-MM-dd HH:mm" style string and skips the separator
     * characters at indexes 4, 7, 10 and 13. A scan from today shows "HH:mm"; a scan from any
     * other day, including the same day in another year, shows "MM-dd".
     */
    private String formatTime(String time) {
        Calendar c = Calendar.getInstance();
        String scanYear = time.substring(0, 4);
        String scanMonth = time.substring(5, 7);
        String scanDay = time.substring(8, 10);

        String scanHour = time.substring(11, 13);
        String scanMinute = time.substring(14, 16);

        //今天日期
        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added before comparing with the 1-based month in
        // the string.
        int month = rightNow.get(Calendar.MONTH) + 1;
        int day = rightNow.get(Calendar.DAY_OF_MONTH);

        // Integer.valueOf throws on non-digit text, and that exception reaches the catch in
        // getView.
        if (year == Integer.valueOf(scanYear) && month == Integer.valueOf(scanMonth) && day == Integer.valueOf(scanDay)) {
            return scanHour + ":" + scanMinute;
        } else {
            return scanMonth + "-" + scanDay;
        }
    }


    /**
     * Caches the row's views in its tag so that recycled rows skip findViewById.
     */
    class ScanViewHolder {
        TextView title;
        TextView user;
        TextView contentTime;//内容所属人物创建时间
        TextView time;
        ImageView qrCode;
    }
}
