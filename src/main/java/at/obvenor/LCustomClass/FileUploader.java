/*
 * For each entry in filePaths, asks the server whether that file is already stored. A "Y" reply
 * broadcasts a send intent at once, and an "N" reply starts a background upload. The upload reads
 * code text from the file at the same index in sourcePaths, either a QR code from a video
 * thumbnail or an image, or stored content for audio. It then checks the recorded size, posts the
 * file and broadcasts on success. The listener may be told once per file, and the results arrive
 * in any order.
 */
package at.obvenor.LCustomClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.Lvideo.PhotoSaver;
import at.obvenor.R;
import at.obvenor.Ufrend.IntentFactory;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.util.ImageUtils;
import at.obvenor.json.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileUploader {

	public interface UploadListener {
		void onUploadFinished(boolean success);
	}

	private UploadListener listener;

	/**
	 * Names sent to the server, paired by index with sourcePaths; the constructor replaces this
	 * list with the caller's.
	 */
	ArrayList<String> filePaths = new ArrayList<>();

	ArrayList<String> sourcePaths = new ArrayList<>();

	ArrayList<String> pendingFiles = new ArrayList<>();

	private Context context;

	private String sender;

	private String target;

	private boolean busy = false;

	private String userId;

	public FileUploader(Context context, String userId, String sender,
			ArrayList<String> sourcePaths, ArrayList<String> videoFiles,
			String target) {
		this.userId = userId;
		this.filePaths = videoFiles;
		this.sourcePaths = sourcePaths;
		this.context = context;
		this.sender = sender;
		this.target = target;
	}

	// asks the server per file; uploads unknown files, announces known ones
	public void checkUploaded() {
		// Starts one request per file without waiting, so replies and listener calls can
		// interleave and arrive out of order.
		for (int j = 0; j < filePaths.size(); j++) {
			final String filePath = filePaths.get(j);
			final String url = ApiUrls
					.getMainUrl("isFileUploaded");
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("fileName", filePath);
			AuthHttpClient client = new AuthHttpClient();
			final int position = j;
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					// Any reply other than "N" or "Y" is ignored and triggers no listener call.
					if (response.equals("N")) {
						uploadFile(position);
					} else if (response.equals("Y")) {
						broadcastUpload(position);
						if(listener != null){
							listener.onUploadFinished(true);
						}
					}
				}

				@Override
				public void onFailure(Throwable error) {
					// A failed request is only logged; the listener is not told.
					DebugLog.logError(getClass().toString(), "判断本地媒体是否上传出错");
				}
			});
		}
	}

	private void broadcastUpload(int position) {
		String flag;
		String filePath = filePaths.get(position);
		DebugLog.logError("from UploadFileClass:", "发送了一条消息" + filePath);
		String sender = this.sender;
		// The media type picks the flag passed to the intent: video "2", image "1", audio "5"; any
		// other type sends an empty flag.
		if (MediaFiles.isVideoFile(filePath)) {
			flag = "2";
		} else if (MediaFiles.isImageFile(filePath)) {
			flag = "1";
		} else if (MediaFiles.isAudioFile(filePath)) {
			flag = "5";
		} else {
			flag = "";
		}
		Intent intent = IntentFactory.sendFileIntent(flag, filePath, sender,
				target);
		context.sendBroadcast(intent);
	}

	@SuppressLint("StaticFieldLeak")
	private void uploadFile(final int position) {

		new SafeAsyncTask<Void, Void, String, FileUploader>(this) {

			String sourcePath = "";

			String errorCode = "uploadError";

			String successCode = "uploadSuccess";

			String illegalCode = "uploadIllegal";

			String limitedCode = "uploadLimited";

			@Override
			protected void onPreTarget(FileUploader target) {
				super.onPreTarget(target);
				// Read on the UI thread before the background step; if the target is already
				// collected, neither this nor the background step runs.
				sourcePath = sourcePaths.get(position);
			}

			@Override
			protected String runInBackground(FileUploader target, Void... params) {
				String filePath = filePaths.get(position);
				String url = ApiUrls.getMainUrl("uploadFileServlet");
				String body = null;
				if (!TextUtils.isEmpty(sourcePath)) {
					if (MediaFiles.isVideoFile(sourcePath)) {
						Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
								sourcePath, Thumbnails.FULL_SCREEN_KIND);
						body = ImageUtils.scanQrCode(bitmap);
					} else if (MediaFiles.isImageFile(sourcePath)) {
						Bitmap bm = BitmapFactory.decodeFile(sourcePath);
						body = ImageUtils.decodeQrText(bm);
					} else if (MediaFiles.isAudioFile(sourcePath)) {
						body = CodeUtils.loadCodeContent(context, filePath);
					}

					// body stays null when no code was found or the source matched none of the
					// three media types.
					if (body == null) {
						return errorCode;
					}
					String fileRemarks = CodeUtils.loadFileRemarks(context,
							filePath);
					String size = CodeUtils.loadFileSize(context, filePath);
					// Compares the size recorded for filePath with the byte count of the source
					// file.
					int code = verifyFileSize(sourcePath, size, filePath);
					if (code == 0) {
						String resultStr = HttpHelper.uploadFile(url, body,
								fileRemarks, sourcePath);
						List<Map> array = JsonParser.parseList(resultStr,
								new Gson());
						if (array.size() == 0) {
							return errorCode;
						} else {
							Map map = array.get(0);
							// resultCode "0" means success, "1" maps to the limited case, and
							// anything else is treated as an error.
							if (map.get("resultCode").equals("0")) {
								return successCode;
							} else {
								if (map.get("resultCode").equals("1")) {
									return limitedCode;
								} else {
									return errorCode;
								}
							}
						}
					}
					else if (code == 1 || code == 2) {
						return illegalCode;
					}
				}
				// Reached for an empty source path or when verifyFileSize returns 4.
				return errorCode;
			}

			@Override
			protected void onPostTarget(FileUploader target, String result) {
				super.onPostTarget(target, result);
				if (result.equals(successCode)) {
					broadcastUpload(position);
					if(listener != null){
						listener.onUploadFinished(true);
					}
				} else {
					if(result.equals(illegalCode)){
						ToastUtil.showToast(context, R.string.media_illegal, Toast.LENGTH_SHORT);
					}else if(result.equals(limitedCode)){
						// The limited case shows a message built from the source path, using the
						// long duration.
						ToastUtil.showToast(context, PhotoSaver.getErrorMessage(context, sourcePath),
								Toast.LENGTH_LONG);
					}else{
						ToastUtil.showToast(context, R.string.upload_failed, Toast.LENGTH_SHORT);
					}
					if(listener != null){
						listener.onUploadFinished(false);
					}
				}
			}
		}.execute();

	}

	// 0: size matches, 1: size differs, 4: size unreadable
	public static int verifyFileSize(String filePath, String qrSize,
			String fileName) {
		// Parses qrSize as a double and compares it with available() from a fresh stream. For
		// example, "1024" or "1024.0" against a 1024-byte file gives 0, while a non-numeric size
		// or a missing file gives 4.
		File file = new File(filePath);
		double size = 0;
		try {
			size = Double.valueOf(qrSize);
			FileInputStream fis = new FileInputStream(file);
			long fl = fis.available();
			fis.close();
			if (size != fl) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 4;
		}
		return 0;
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}
}
