/*
 * Replaces the process-wide uncaught-exception handler. On a crash it gathers the app version and
 * Build fields, appends them with the stack trace to a daily log file on external storage, and
 * posts that file to a server. The crashing thread then waits on the volatile uploadDone flag,
 * which other threads set: the upload's success or failure callbacks, or a failed file write.
 * After that, the handler stops a service, opens an error-exit activity, finishes the activity
 * stack and passes the exception to the previous default handler. init must be called with a
 * context before any crash can be handled.
 */
package at.obvenor.LCustomClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import at.obvenor.ActivityStack;
import at.obvenor.MyApplication;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.account.AccountStore;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.uerror.UErrorExitActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * @Description: 应用程序崩溃处理类
 */
@SuppressLint("SimpleDateFormat")
public class CrashHandler implements UncaughtExceptionHandler {
    public static String TAG = "MyCrash";
    /**
     * Created eagerly, so getInstance always returns the same handler.
     */
    private static CrashHandler INSTANCE = new CrashHandler();
    /**
     * 系统默认的UncaughtException处理类
     */
    private UncaughtExceptionHandler defaultHandler;
    /**
     * 程序的Context对象
     */
    private Context context;
    /**
     * Set to true from the upload thread or the HTTP callbacks; it is volatile so the waiting
     * crash thread sees the change.
     */
    private volatile boolean uploadDone = false;
    /**
     * 保存设备的信息
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    /**
     * A day-only pattern used in the log file name, so all crashes on one day append to the same
     * file.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The path ends with a separator so that a file name can be appended directly.
     */
    public static String getCrashDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "crash" + File.separator;
    }

    public void init(Context context) {
        this.context = context;
        // The previous handler is kept so the crash can still be passed on after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        setRetryCount(5);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleCrash returns false only for a null throwable, in which case the exception goes
        // straight to the previous handler.
        if (!handleCrash(thread, ex)) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            MyApplication.closeUChatService();
            // The NEW_TASK flag is set because the activity is started from the crashing thread
            // rather than from an activity. The stack is finished after the error screen is
            // requested, and the previous handler still runs afterwards.
            Intent activity = new Intent(MyApplication.getActivity(), UErrorExitActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getActivity().startActivity(activity);
            ActivityStack.getInstance().finishAll();
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Collects device info and writes the crash log.
     *
     * @param ex
     * @return whether or not the crash was handled here
     */
    private boolean handleCrash(Thread thread, Throwable ex) {
        // Exceptions from collecting or writing are printed and swallowed, so any non-null
        // throwable counts as handled.
        if (ex == null) return false;
        try {
            collectDeviceInfo(context);
            writeCrashLog(thread, ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 收集设备参数信息
     *
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // On NameNotFoundException the version keys are simply left out; a null versionName is
            // stored as the text "null".
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        // Reads every declared field of Build, such as MODEL, through reflection; get(null) works
        // because these fields are static. A field whose value is null throws on toString, and
        // that is caught so the loop moves on to the next field.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     */
    private String writeCrashLog(Thread thread, Throwable ex) {
        // Each entry is laid out as a blank line, a timestamp, one key=value line per device
        // entry, and then the stack traces.
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("\r\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append(key + "=" + value + "\n");
            }

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            // Each cause in the chain is printed in turn after the top-level trace.
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.flush();
            printWriter.close();
            String result = writer.toString();
            sb.append(result);
            saveToFile(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
            // If building the entry fails, whatever was gathered is still saved with an error
            // marker, and saving also starts the upload.
            sb.append("an error occured while writing file...\r\n");
            saveToFile(sb.toString());
        }
        // 等待崩溃日志上传结束
        while (!uploadDone) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 将crash 信息写入到文件中并上传服务器
     *
     * @param log
     * @return 返回文件名称, 便于将文件传送到服务器
     */
    private String saveToFile(String log) {
        // Two crashes on the same day both go to crash-<that day>.log, one after the other.
        String fileName = "crash-" + dateFormat.format(new Date()) + ".log";
        String path = CrashHandler.getCrashDir();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            // Append mode keeps the earlier entries from the same day.
            FileOutputStream fos = new FileOutputStream(path + fileName, true);
            try {
                fos.write(log.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
            final File file = new File(path + fileName);
            // The upload runs on a new thread because the crashing thread is about to wait for
            // uploadDone.
            new Thread(() -> uploadLog(file)).start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write means nothing will be uploaded, so the flag is set here to release
            // the waiting thread.
            uploadDone = true;
        }
        return fileName;
    }

    private void uploadLog(File file) {
        try {
            postLogFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            uploadDone = true;
        }
    }

    /**
     * Posts the current user name and, if the file exists, the log file as form data with a 4000
     * ms timeout. Both callbacks set uploadDone whatever the outcome.
     */
    private void postLogFile(File logFile) {
        String url = ApiUrls.uploadErrorLogUrl;
        AuthHttpClient client = new AuthHttpClient();
        RequestParams params = new RequestParams();
        client.setTimeout(4000);
        AccountStore store = new AccountStore(MyApplication.getContext());
        String userName = store.getUserName();
        params.put("userName", userName);
        if (logFile.exists()) {
            try {
                // If the file cannot be opened, the request is still sent with only the user name.
                params.put("file", logFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                DebugLog.logError(this.getClass().toString(),"崩溃日志上传成功！");
                uploadDone = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                uploadDone = true;
            }
        });
    }

    public void setRetryCount(int retryCount) {
    }
}
