package at.obvenor.location;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：MyApplication 持有的唯一一个百度定位客户端，各页面注册监听后开始定位。
 * Screens ask it for an option, change coordinate type and interval, set it and start. Some ask
 * under other names for the same option: getDefaultOption/getSingleOption give a new default option
 * (one fix per start), getOption/getLocationOption give the option set last.
 */
public class LocationService {
    /** The interval of getPeriodicOption, the one the screens use when they ask for repeated fixes. */
    private static final int PERIODIC_SCAN_SPAN = 1000;

    private final LocationClient client;
    private LocationClientOption option;
    public LocationService(Context context) {
        client = new LocationClient(context);
        option = getDefaultLocationClientOption();
        client.setLocOption(option);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.registerLocationListener(listener);
        }
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    /** 默认参数：gcj02 坐标，每次开始定位一次。 */
    public LocationClientOption getDefaultLocationClientOption() {
        LocationClientOption defaultOption = new LocationClientOption();
        defaultOption.setCoorType("gcj02");
        defaultOption.setScanSpan(0);
        return defaultOption;
    }

    public LocationClientOption getDefaultOption() {
        return getDefaultLocationClientOption();
    }

    /** 单次定位的参数（即默认参数）。 */
    public LocationClientOption getSingleOption() {
        return getDefaultLocationClientOption();
    }

    /** 连续定位的参数：默认参数加上每秒一次的间隔。 */
    public LocationClientOption getPeriodicOption() {
        LocationClientOption periodicOption = getDefaultLocationClientOption();
        periodicOption.setScanSpan(PERIODIC_SCAN_SPAN);
        return periodicOption;
    }

    /** 当前（最后设置的）参数。 */
    public LocationClientOption getOption() {
        return option;
    }

    public LocationClientOption getLocationOption() {
        return getOption();
    }

    /** 设置参数，下一次定位起生效。 */
    public void setLocationOption(LocationClientOption newOption) {
        if (newOption == null) {
            return;
        }
        option = newOption;
        client.setLocOption(newOption);
    }

    public void setOption(LocationClientOption newOption) {
        setLocationOption(newOption);
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
