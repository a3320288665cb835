/*
 * Turns a string into a QR code Android bitmap in three variants that share one path. Each rejects
 * null or empty input, then encodes through ZXing with UTF-8, error correction level L and a
 * quiet-zone margin. It copies the module matrix row by row into an ARGB int array and builds the
 * bitmap from that array. encodeQrWithCaption widens the canvas to 650 px and may paint a caption
 * right of the code; the other two keep the matrix's own size, requested at 400 or 200 px.
 */
package zxing.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.MyApplication;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeEncoder {

	/**
	 * 生成二维码 要转换的地址或字符串,可以是中文
	 * 
	 * @throws WriterException
	 */
	public static Bitmap encodeQrWithCaption(String url, float scale)
			throws WriterException {
		// Null or empty input yields null instead of an exception, so callers must check the
		// result; encoding failures still surface as WriterException.
		if (url == null || url.equals("")) {
			return null;
		}

		Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
		hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		hst.put(EncodeHintType.MARGIN, 4); // 设置生成二维码的白边
		BitMatrix martix = new MultiFormatWriter().encode(url,
				BarcodeFormat.QR_CODE, 200, 200, hst);
		// 固定宽度,二维码右侧留出透明区域用于绘制文字
		int width = 650;
		// Height comes from the matrix, so the bitmap is as tall as the encoded code while the
		// width stays fixed.
		int height = martix.getHeight();// 原始高度
		int[] iPixelArray = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only the top-left 200 by 200 region maps matrix bits; every other pixel,
				// including any matrix column past 200, is transparent and leaves room for the
				// caption.
				if (x < 200 && y < 200) {
					if (martix.get(x, y)) {
						iPixelArray[y * width + x] = Color.BLACK;
					} else {
						iPixelArray[y * width + x] = Color.WHITE;
					}
				} else {
					iPixelArray[y * width + x] = Color.TRANSPARENT;
				}
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Offset 0 and a stride equal to width match the row-major y * width + x indexing used to
		// fill the array.
		bmp.setPixels(iPixelArray, 0, width, 0, 0, width, height);
		
		// The caption is drawn only when the input contains this marker, and its text comes from
		// ShareUrlParser.parseOther rather than from the raw string.
		if(url.contains("&Other")){
			 Paint insTextPaint = new Paint();
			 insTextPaint.setAntiAlias(true);
			 
			 insTextPaint.setShadowLayer(3.0f, 1.0f, 1.0f, 0xFF444444);
			 insTextPaint.setTextSize(40);
			 insTextPaint.setColor(0xA0FFFFFF);
			
			 // The typeface is loaded from the app assets on every call, which requires
			 // MyApplication.getContext() to return a usable context.
			 insTextPaint.setTypeface(Typeface.createFromAsset(MyApplication.getContext().getAssets(), "DroidSansFallback.ttf"));
		     // The canvas draws straight into bmp, so the returned bitmap carries the caption;
		     // with scale 2 the baseline moves to x = 221, y = 157.
		     Canvas insCanvas = new Canvas(bmp);
		     int len = url.indexOf("&Other");
			 // With scale = 1 the baseline starts at x = 211, y = 141, just right of the 200 px code
			 // column. Larger scale moves the text right and down.
			 insCanvas.drawText(ShareUrlParser.parseOther(url), 1*200+1+10*scale, 2*(40+8*scale)+45, insTextPaint);
			}
		return bmp;
	}

	/**
	 * 生成二维码 要转换的地址或字符串,可以是中文
	 * 
	 * @throws WriterException
	 */
	public static Bitmap encodeQrBitmap(String url) throws WriterException {
		if (url == null || url.equals("")) {
			return null;
		}
		
		Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
		hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		hst.put(EncodeHintType.MARGIN, 2); // 设置生成二维码的白边
		BitMatrix martix = new MultiFormatWriter().encode(url,
				BarcodeFormat.QR_CODE, 400, 400, hst);
		// The bitmap takes the matrix's own size rather than the requested 400.
		int width = martix.getWidth();// 原始宽度
		int height = martix.getHeight();// 原始高度
		int[] iPixelArray = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels outside the 400 by 400 region are never written and keep the array
				// default 0, which ARGB_8888 reads as fully transparent.
				if (x < 400 && y < 400) {
					if (martix.get(x, y)) {
						iPixelArray[y * width + x] = Color.BLACK;
					} else {
						iPixelArray[y * width + x] = Color.WHITE;
					}
				}
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(iPixelArray, 0, width, 0, 0, width, height);
		return bmp;
	}

	/**
	 * 生成二维码 要转换的地址或字符串,可以是中文
	 * 
	 * @throws WriterException
	 */
	public static Bitmap encodeSmallQrBitmap(String url) throws WriterException {
		if (url == null || url.equals("")) {
			return null;
		}
		
		Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
		hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		hst.put(EncodeHintType.MARGIN, 4); // 设置生成二维码的白边
		BitMatrix martix = new MultiFormatWriter().encode(url,
				BarcodeFormat.QR_CODE, 200, 200, hst);
		int width = martix.getWidth();// 原始宽度
		int height = martix.getHeight();// 原始高度
		int[] iPixelArray = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// This is the same copy as encodeQrBitmap, at 200 px with a 4-module margin;
				// unwritten pixels past 200 stay transparent.
				if (x < 200 && y < 200) {
					if (martix.get(x, y)) {
						iPixelArray[y * width + x] = Color.BLACK;
					} else {
						iPixelArray[y * width + x] = Color.WHITE;
					}
				}
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(iPixelArray, 0, width, 0, 0, width, height);
		return bmp;
	}

}
