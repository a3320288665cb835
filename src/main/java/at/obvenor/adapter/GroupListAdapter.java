/*
 * Renders rows of group entries held as maps. Each row shows a title, text, comment and scan
 * counts, an optional distance, flags for pinned and own entries, a creator name, and either a QR
 * code or a picture. getView reads every field from the row's map on each call, and the shape of
 * the image area follows layoutType, which setLayoutType can change before redrawing. setLocation
 * stores the reference point used for distances on later binds. The creator's name comes from
 * FriendDbHelper for friends and from map fields otherwise.
 */
package at.obvenor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.GeoDistance;
import at.obvenor.LMyViewClass.RoundAngleImageView;
import at.obvenor.R;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.display.DensityUtil;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageLoader;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.google.zxing.WriterException;

import zxing.qrcode.QrCodeEncoder;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GroupListAdapter extends BaseAdapter {
	private Context context;
	private List<Map> items;
	/**
	 * Values 0 and 1 draw a QR code of codeContent; 2 draws the first picture or the creator's
	 * avatar; any other value skips the image setup.
	 */
	private int layoutType = 0;
	private String currentUser = "";
	/**
	 * Screen density, used to scale the type-2 image sizes.
	 */
	private float density = 0;
	private boolean showDistance = false;
	/**
	 * Reference point for distances; it stays 0,0 until setLocation is called.
	 */
	private double latitude = 0;
	private double longitude = 0;

	public GroupListAdapter(Context context, List<Map> items, int layoutType,
			boolean showDistance, String accountNo) {
		this.context = context;
		this.items = items;
		this.layoutType = layoutType;// 使用不同的列表样式,
										// 0、1-二维码列表,2-组展示
		this.showDistance = showDistance;
		this.currentUser = accountNo;
		this.density = ImageUtils.getDensity(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Only stores the point; the list shows new distances after its next redraw.
	 */
	public void setLocation(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parentView) {
		View rowView = convertView;
		GroupViewHolder holder;
		if (convertView == null) {
			rowView = LayoutInflater.from(context).inflate(
					R.layout.list_item_group, null);
			holder = new GroupViewHolder();
			holder.titleText = (TextView) rowView
					.findViewById(R.id.scanTitle_tv);
			holder.userText = (TextView) rowView
					.findViewById(R.id.scanUser_tv);
			holder.contentText = (TextView) rowView
					.findViewById(R.id.group_content_tv);
			holder.firstPic = (RoundAngleImageView) rowView
					.findViewById(R.id.first_pic_riv);
			holder.timeText = (TextView) rowView
					.findViewById(R.id.scanContentTime_tv);
			holder.commentText = (TextView) rowView
					.findViewById(R.id.tv_comment_count);
			holder.scanText = (TextView) rowView
					.findViewById(R.id.scan_count_tv);
			holder.distanceText = (TextView) rowView
					.findViewById(R.id.distance_tv);
			holder.topFlagText = (TextView) rowView
					.findViewById(R.id.top_flag_tv);
			holder.myFlagText = (TextView) rowView
					.findViewById(R.id.my_flag_tv);
			holder.nickText= (TextView) rowView
					.findViewById(R.id.nick_tv);
			rowView.setTag(holder);
		} else {
			// 避免重复初始化当前view对象
			holder = (GroupViewHolder) rowView.getTag();
		}
		// codeContent and creator are read with toString, so each row must carry both.
		final String codeValue = items.get(position).get("codeContent")
				.toString();
		String dateStr = "";
		// Numbers arrive as Double, so a count of 3 prints as "3.0" and splitting on the dot keeps
		// "3". A missing count prints as "null".
		String commentCount = String.valueOf(
				items.get(position).get("commentCount")).split("\\.")[0];
		holder.commentText.setText(commentCount);
		try {
			Gson gson = new Gson();
			// The datetime value is itself JSON whose time field holds epoch milliseconds as a
			// Double. Any parsing failure is caught and leaves dateStr empty.
			Object dt = items.get(position).get("datetime");
			Map time = gson.fromJson(dt.toString(), Map.class);
			Double timestamp = (Double) time.get("time");
			dateStr = context.getString(R.string.create_time_label)
					+ DateFormatter.format(new Date(timestamp.longValue()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unboxed directly, so every row needs sortTopWeight; any value above 0 shows the pinned
		// flag.
		double sortTopWeight = (Double) items.get(position).get(
				"sortTopWeight");
		if (sortTopWeight > 0) {
			holder.topFlagText.setVisibility(View.VISIBLE);
		} else {
			holder.topFlagText.setVisibility(View.GONE);
		}
		Object creatorObj = items.get(position).get("creator");
		String creator=creatorObj.toString();
		// Marks entries created by the account passed to the constructor.
		if (creator.equals(currentUser)) {
			holder.myFlagText.setVisibility(View.VISIBLE);
		} else {
			holder.myFlagText.setVisibility(View.GONE);
		}
		// 显示文字部分
		Object groupContextObj = items.get(position).get("groupContext");
		if (groupContextObj != null) {
			String groupContext = groupContextObj.toString();
			// The stored text is URL-encoded and is decoded before display.
			groupContext = MessageCodec.urlDecode(groupContext);
			holder.contentText.setText(groupContext);
		} else {
			holder.contentText.setText("");
		}
		// 显示扫描次数
		Object scanCountObj = items.get(position).get("scanCount");
		if (scanCountObj != null) {
			// Truncated to a whole number, so 12.0 shows as 12.
			double dd = (Double) scanCountObj;
			int count = (int) dd;
			holder.scanText.setText(String.valueOf(count));
		} else {
			holder.scanText.setText("");
		}
		// 显示距离
		if (showDistance) {
			Object latO = items.get(position).get("latitude");
			Object lngO = items.get(position).get("longitude");
			// Only latitude is tested, so a row with latitude must also carry longitude. Longitude
			// is passed before latitude for both points.
			if (latO != null) {
				double lat = (Double) latO;
				double lng = (Double) lngO;
				// The distance is cut to whole meters before formatting.
				long distance = (long) GeoDistance.calculateDistance(lng, lat,
						this.longitude, this.latitude);
				String dis = formatDistance(distance);
				holder.distanceText.setText(dis);
				holder.distanceText.setVisibility(View.VISIBLE);
			} else {
				holder.distanceText.setVisibility(View.GONE);
			}
		} else {
			holder.distanceText.setVisibility(View.GONE);
		}
		setGroupName(holder.titleText, position);
		// 显示图片或二维码
		holder.firstPic.setBackgroundColor(Color.TRANSPARENT);
		switch (layoutType) {
		case 0:
		case 1:// 二维码列表
			// QR rows use a fixed 70 dp square. The bitmap is set only when the encoder returns
			// one, and a WriterException is logged.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.firstPic
					.getLayoutParams();
			param.width = DensityUtil.dip2px(context, 70);
			param.height = DensityUtil.dip2px(context, 70);
			holder.firstPic.setLayoutParams(param);
			holder.firstPic.setType(1);
			try {
				Bitmap mBitmap = QrCodeEncoder.encodeQrBitmap(codeValue);
				if (mBitmap != null)
					holder.firstPic.setImageBitmap(mBitmap);
			} catch (WriterException e1) {
				e1.printStackTrace();
			}
			holder.timeText.setVisibility(View.VISIBLE);
			// QR rows show the creation time in place of the text; INVISIBLE keeps the text's
			// space in the layout.
			holder.contentText.setVisibility(View.INVISIBLE);
			holder.timeText.setText(dateStr);
			break;
		case 2:
			param = (RelativeLayout.LayoutParams) holder.firstPic
					.getLayoutParams();
			// With a first picture, the image is 93 by 70 dp scaled by density and loaded by file
			// name; otherwise a 40 dp square shows the creator's avatar.
			Object firstPicture = items.get(position).get("firstPicture");
			if (firstPicture != null) {
				param.width = (int) (93 * density);
				param.height = (int) (70 * density);
				holder.firstPic.setLayoutParams(param);
				holder.firstPic.setType(1);
				String fileName = firstPicture.toString();
				ImageLoader2.getInstance(context).display(
						holder.firstPic, fileName,
						R.drawable.gray, 280, 210);
			} else {
				param.width = (int) (40 * density);
				param.height = (int) (40 * density);
				holder.firstPic.setLayoutParams(param);
				holder.firstPic.setType(0);
				ImageLoader.getInstance(context).display(
						holder.firstPic,
						creator,
						R.drawable.transparent_radius, 200, 200);
			}
			holder.timeText.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.VISIBLE);
			break;
		}
		//显示名称
		FriendDbHelper friendDbHelper=new FriendDbHelper(context);
		// Creators who are neither a friend nor the current user show the map's nickname, or the
		// account when that is empty. Friends and the user themselves get getDisplayName's result.
		String nicname=MapUtil.getString(items.get(position), "nickname", "");
		String showName=friendDbHelper.getDisplayName(creator);//显示的名字
		if(friendDbHelper.getFriendCount(creator)==0 && !creator.equals(currentUser)){//不是当前用户且非好友
			if(!TextUtils.isEmpty(nicname)){
				holder.nickText.setText(nicname);
			}else{
				holder.nickText.setText(creator);
			}
		}else{
			holder.nickText.setText(showName);
		}
		// 控制最后一项的圆角
		if(position==items.size()-1){
			rowView.setBackground(context.getDrawable(R.drawable.item_selector_bottom_radus));
		}else{
			rowView.setBackground(context.getDrawable(R.drawable.item_selector));
		}
		return rowView;
	}

	static class GroupViewHolder {
		TextView titleText;
		TextView userText;
		TextView distanceText;
		TextView timeText, commentText, scanText;
		TextView topFlagText,nickText;
		TextView myFlagText;
		TextView contentText;
		RoundAngleImageView firstPic;
	}
	
	@Override
	public Object getItem(int paramInt) {
		// Always null, so row data is available only from the list passed in.
		return null;
	}

	@Override
	public long getItemId(int paramInt){
		return 0;
	}
	
	/**
	 * Switches the image style and distance display together, then redraws.
	 */
	public void setLayoutType(int type,boolean showDistance) {
		this.layoutType = type;
		this.showDistance=showDistance;
		notifyDataSetChanged();
	}

	/**
	 * Values up to 1000 print in meters and larger ones as whole kilometers by integer division:
	 * 1000 gives "1000m", 1500 gives "1km", and 40000001 gives ">40000km".
	 */
	private String formatDistance(long meter) {
		if (meter > 1000) {
			if (meter > 40000000) {
				return ">40000km";
			}
			long d = meter / 1000;
			return String.valueOf(d) + "km";
		} else {
			return String.valueOf(meter) + "m";
		}
	}
	
	/**
	 * Wraps the name in 《 》. Nothing is set when groupName is absent or the view is null.
	 */
	private void setGroupName(TextView tv_group_name,int position){
		Object groupName = items.get(position).get("groupName");
		if (groupName != null) {
			if(tv_group_name!=null){
				tv_group_name.setText("《"+groupName.toString()+"》");
			}
		}
	}
}
