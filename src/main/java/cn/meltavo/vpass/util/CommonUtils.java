/*
 * Static helpers for an Android app: great-circle distance between coordinates, dp-to-pixel
 * conversion by screen width or by density, bitmap scaling, view capture and PNG encoding, QR code
 * rendering through ZXing, a 64-bit CRC of strings, and small platform calls such as vibration,
 * package lookup, browser launch and a warning dialog. The CRC lookup table is shared static
 * state, filled on the first crc64 call and reused by later calls. The dialog is wired to the two
 * restart listeners, so confirming it and dismissing it both lead to the same sign-out and return
 * to the splash screen.
 */
package cn.meltavo.vpass.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;

import cn.meltavo.vpass.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/***
 * 公共工具集合。
 * 
 */
public final class CommonUtils {
	
	/**
	 * 绘制时开启位图过滤，减少锯齿。
	 */
	public static PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(
			0, Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Lookup table for crc64, one entry per byte value, built on first use; crcTableReady records
	 * that it has been filled.
	 */
	private static long crcTable[] = new long[256];
	private static boolean crcTableReady;
	/** 地球半径（千米） */
	static double earthRadius;
	static double degToRad;
	static double pi = 3.14159265359D;
	static double twoPi;
	static {
		crcTableReady = false;
		twoPi = 6.28318530712D;
		// Multiplying degrees by this gives radians; for example, one degree of longitude on the
		// equator comes out as 6371.004 × 0.01745329252 ≈ 111.2 km.
		degToRad = 0.01745329252D;
		earthRadius = 6371.004D;
	}
	/**
	 * 计算两点之间的距离，调用本方法需要注意：
	 * 本方法会调用反余弦函数acos，此函数运算量比较大。
	 * 
	 * @param pLongitude1 地点1经度
	 * @param pLatitude1 地点1纬度
	 * @param pLongitude2 地点2经度
	 * @param pLatitude2 地点2纬度
	 * @return 距离（单位：千米）
	 */
	public static final double calcDistance(double pLongitude1, double pLatitude1,
            double pLongitude2, double pLatitude2) {
		double lon1 = degToRad * pLongitude1;
		double lat1 = degToRad * pLatitude1;
		double lon2 = degToRad * pLongitude2;
		double lat2 = degToRad * pLatitude2;
		double sinLat1 = Math.sin(lat1);
		double sinLat2 = Math.sin(lat2);
		double cosLat1 = Math.cos(lat1);
		double cosLat2 = Math.cos(lat2);
		double cosDeltaLon = Math.cos(lon1 - lon2);
		// Spherical law of cosines: the cosine of the central angle is sin φ1 sin φ2 + cos φ1 cos
		// φ2 cos Δλ, and the distance is the radius times its arc cosine.
		double cosAngle = sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosDeltaLon;
		// Rounding can push the cosine just past ±1 for identical or antipodal points, and acos
		// would then return NaN; clamping yields 0 km or half the circumference instead.
		if (cosAngle > 1D)
			cosAngle = 1D;
		else if (cosAngle < -1D)
			cosAngle = -1D;
		return earthRadius * Math.acos(cosAngle);
	}



	/***
	 * 按照宽度为320的基准图把dp转化为当前设备的像素数。
	 * 
	 * @param f
	 *            dp值
	 * @param context
	 *            context
	 * @return 更改之后的像素数
	 */
	public static final float dipToPx(float f, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Scales by screen width against a 320-pixel base, not by density; on a 720-pixel-wide
		// screen, 10 dp gives 720 / 320 × 10 + 0.5 = 23.0. The added 0.5 lets a later int cast
		// round to nearest, but the float itself is returned unrounded.
		float result = dm.widthPixels / 320.0f * f + 0.5f;

		return result;
	}

	/**
	 * Same computation as the overload above, with the parameters in the opposite order.
	 */
	public static final float dipToPx(Context context, float f) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float result = dm.widthPixels / 320.0f * f + 0.5f;
		return result;
	}

	/**
	 * 拉伸缩小图片。
	 * 
	 * @param src
	 *            原图
	 * @param newWidth
	 *            新宽度，单位：像素
	 * @param newHeight
	 *            新高度，单位：像素
	 * @return 拉伸或者缩小后的新图
	 */
	public static Bitmap scaleBitmap(Bitmap src, int newWidth, int newHeight) {
		int originWidth = src.getWidth();
		int originHeight = src.getHeight();

		Matrix matrix = new Matrix();
		// Each axis gets its own factor, so the aspect ratio can change; for example, 200×100
		// scaled to 100×100 gives 0.5 horizontally and 1.0 vertically.
		float scaleWidth = ((float) newWidth) / originWidth;
		float scaleHeight = ((float) newHeight) / originHeight;

		matrix.postScale(scaleWidth, scaleHeight);

		// Passing true turns on bitmap filtering while the matrix is applied.
		Bitmap target = Bitmap.createBitmap(src, 0, 0, originWidth,
				originHeight, matrix, true);

		return target;
	}

	/***
	 * 截取View的图形。
	 * 
	 * @param view
	 *            需要被截图的View
	 * @return View的实际图形
	 */
	public static Bitmap captureView(View view) {
		if (view != null) {
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			// A view that has not been measured yet reports 0, and a bitmap cannot have a zero
			// size, so null is returned instead.
			if (w <= 0 || h <= 0) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(bitmap);
			c.setDrawFilter(drawFilter);
			view.draw(c);

			return bitmap;
		}
		return null;
	}

	/**
	 * 生成Qr图形。
	 * 
	 * @param contents
	 *            Qr图形中包含的文本内容
	 * @param width
	 *            QR图形的像素宽度
	 * @param height
	 *            QR图形的像素高度
	 * @return 代表QR图形的Bitmap对象
	 */
	public static final Bitmap createQrCode(String contents, int width,
			int height) {
		Bitmap bitmap = null;
		try {
			MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
			BitMatrix bitMatrix = qrCodeWriter.encode(contents,
					BarcodeFormat.QR_CODE, width, height);

			// The rectangle is {left, top, width, height} of the dark modules, so the white margin
			// from the encoder is cut away and the bitmap can be smaller than the requested size.
			int[] enclosingRectangle = bitMatrix.getEnclosingRectangle();
			int imageWidth = enclosingRectangle[2];
			int imageHeight = enclosingRectangle[3];
			int left = enclosingRectangle[0];
			int top = enclosingRectangle[1];

			int[] pixels = new int[imageWidth * imageHeight];
			int color;
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					final int offset = y * imageWidth + x;
					if (bitMatrix.get(left + x, top + y)) {
						color = 0xFF000000;
					} else {
						// Light modules stay 0 in the pixel array, which is fully transparent in
						// ARGB_8888; only dark modules become opaque black.
						continue;
					}
					pixels[offset] = color;
				}
			}
			bitmap = Bitmap.createBitmap(imageWidth, imageHeight,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imageHeight);

		} catch (WriterException e) {
			// On an encoding failure, the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return bitmap;
	}

	
	/***
	 * 读取raw资源文件source的第一行数据。
	 * 
	 * @param ctx
	 *            context
	 * @return raw资源文件中的第一行数据
	 */
	public static final String readFirstLine(Context ctx) {

		BufferedReader reader = null;
		String line = null;

		try {

			reader = new BufferedReader(new InputStreamReader(ctx.getResources()
					.openRawResource(R.raw.source)));
			// Yields null when the resource is missing, cannot be read, or is empty; the reader is
			// closed in finally in every case.
			line = reader.readLine();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return line;
	}

	
	public static void vibrate(Activity activity) {
		Vibrator vibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
	}

	public static void showDialog(Activity activity, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("提醒");
		dialog.setMessage(message);
		// The button and a cancel (back key or outside touch) run the same reset.
		dialog.setPositiveButton("确定", new RestartOnClickListener(activity));
		dialog.setOnCancelListener(new RestartOnCancelListener(activity));
		dialog.create().show();
	}

	public static final boolean isPackageInstalled(Context ctx,
			String packageName) {
		boolean result = false;
		// A null or empty name returns false without querying the package manager.
		if (packageName == null || "".equals(packageName)) {
			return result;
		}
		try {
			// The flag also matches packages that were uninstalled but kept their data; an unknown
			// name throws NameNotFoundException, which maps to false.
			ctx.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	public static boolean isMobileNumber(String mobile) {

		// Needs 11 characters after trimming and one of the prefixes 13, 14, 15 or 18; for
		// example, "13812345678" passes and "17012345678" fails. Null input throws.
		if (mobile.trim().length() != 11) {
			return false;
		} else if (mobile.startsWith("13") || mobile.startsWith("15")
				|| mobile.startsWith("18") || mobile.startsWith("14")) {
			return true;
		} else {

			return false;
		}

	}

	public static byte[] bitmapToPngBytes(Bitmap bitmap) {
		byte[] results = null;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 80 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
		// The input bitmap is recycled here, so the caller must not draw or read it after this
		// call.
		bitmap.recycle();
		results = outputStream.toByteArray();
		try {
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}
	
	
	/***
	 * 按照手机像素密度把dp转化为像素。
	 * 
	 * @param res
	 *            context
	 * @param dip
	 *            待转化的dp值
	 * @return 更改之后的像素数
	 */
	public static final int dipToPixels(Context res, float dip) {
		final float SCALE = res.getResources().getDisplayMetrics().density;
		float valueDips = dip;
		// Density-based and rounded to nearest; at density 1.5, 3 dp gives 3 × 1.5 + 0.5 = 5.0, so
		// 5 pixels.
		int valuePixels = (int) (valueDips * SCALE + 0.5f);
		return valuePixels;
	}

	public static final long crc64(String text) {
		// Null and empty strings both hash to 0.
		if (text == null || text.length() == 0) {
			return 0;
		}
		if (!crcTableReady) {
			long entry = 0;
			int i;
			int j;
			for (i = 0; i < 256; i++) {
				entry = i;
				// Each table entry comes from eight right shifts, XORing in the constant whenever
				// the bit shifted out is 1. The shift is signed, so once the top bit is set, ones
				// fill from the left, and every table value depends on that.
				for (j = 0; j < 8; j++) {
					int b = (int) (entry & 0x01);
					if (b != 0) {
						entry = (entry >> 1)
								^ (long) (0x95AC9329AC4BC9B5L);
					} else {
						entry = entry >> 1;
					}
				}
				crcTable[i] = entry;
			}
			crcTableReady = true;
		}
		// The register starts at all ones, and no final XOR is applied, so the raw register is
		// returned.
		long crc = 0xFFFFFFFFFFFFFFFFL;
		long temp1;
		long temp2;
		int length = text.length();
		char tempChar;
		for (int x = 0; x < length; x++) {
			tempChar = text.charAt(x);
			temp1 = crc >> 8;
			// Only the low 8 bits of each char reach the table index, so characters that differ
			// only in their upper byte contribute the same value.
			temp2 = crcTable[((int) crc ^ tempChar) & 0xff];
			crc = temp1 ^ temp2;
		}

		return crc;

	}
	
	public static final void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// This targets one specific browser activity; without it on the device, any app that views
		// the url opens it.
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		if (context.getPackageManager().resolveActivity(intent, 0) == null)
			intent.setComponent(null);
		context.startActivity(intent);
	}

}
