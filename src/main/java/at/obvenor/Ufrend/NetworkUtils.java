/*
 * Classifies the device connection as none, Wi-Fi or mobile, then builds a network check and a
 * server check on that result, the server check also using USmackConnection's state.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

public class NetworkUtils {
	/**
	 * 获取网络连接类型
	 */
	//return: no connect:0   Wifi:1   Mobile connect:2
    public static int getNetworkType(Context context){
    	State mobile = null;
    	State wifi = null;
    	ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(cm != null){
    		// Wi-Fi is tested first, so a device with both links up reports 1; a link that is
    		// still connecting already counts.
    		wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
    	}
    	if((wifi == State.CONNECTED || wifi == State.CONNECTING) && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()){
    		return 1;
    	}
    	// Mobile info can be absent, for example on devices without mobile support; the mobile
    	// check then fails and the result is 0.
    	if(cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null){
    		mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
    	}
    	if((mobile == State.CONNECTED || mobile == State.CONNECTING) && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()){
    		return 2;
    	} 			
    	return 0;
    }
    
    /**
     * 判断有无网络
     */
    public static boolean isNetworkConnected(Context context){
    	if(NetworkUtils.getNetworkType(context) !=0){
    		return true;
    	}
    	return false;
    }

    /** 
     * 判断是否连接到服务器
     */
    static boolean isServerConnected(Context context) {
    	// Requires both a device link and USmackConnection.connectionState equal to CONNECTED; a
    	// null state counts as not connected.
    	if(NetworkUtils.isNetworkConnected(context) == false || 
    			USmackConnection.connectionState == null || 
    			USmackConnection.connectionState != USmackConnection.ConnectionState.CONNECTED){
    		return false;
    	}
        return true;
    }
}
