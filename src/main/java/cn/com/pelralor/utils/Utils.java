package cn.com.pelralor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.pelralor.R;

import com.drameria.utils.MD5Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{2})");
	private static final int THUMB_SIZE = 120;

	/**
	 * The whole file as UTF-8 text, or null when it is missing or unreadable.
	 */
	public static String readFileByString(String aPath) {
		File file = new File(aPath);
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream ins = new FileInputStream(file);
			byte[] bs = new byte[(int) file.length()];
			int read = 0;
			while (read < bs.length) {
				int n = ins.read(bs, read, bs.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			ins.close();
			return new String(bs, 0, read, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Appends aText to the file, creating the file and its folders when missing.
	 */
	public static void writeFileByString(String aText, String aPath) {
		try {
			File file = new File(aPath);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileOutputStream outs = new FileOutputStream(file, true);
			outs.write(aText.getBytes("UTF-8"));
			outs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A name for one picture seen by one user, free of commas and path separators.
	 */
	public static String createFilename(String aPicUrl, String aOpenId) {
		return MD5Utils.MD5(aOpenId + "_" + aPicUrl);
	}

	/**
	 * 1 when the minutes passed since aMillis lie in [aFromMinutes, aToMinutes), else 0.
	 */
	public static int compareDate(long aMillis, long aFromMinutes, long aToMinutes) {
		long minutes = (System.currentTimeMillis() - aMillis) / 60000;
		return (minutes >= aFromMinutes && minutes < aToMinutes) ? 1 : 0;
	}

	/**
	 * Deletes a file, or everything inside a folder while keeping the folder.
	 */
	public static void deleteFile(String aDir) {
		if (aDir == null) {
			return;
		}
		File file = new File(aDir);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteFile(f.getPath());
					}
					f.delete();
				}
			}
		} else if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Mainland mobile number: 11 digits starting with 13 to 19.
	 */
	public static boolean isPhoneNumberValid(String aTel) {
		return aTel != null && aTel.matches("1[3-9]\\d{9}");
	}

	/**
	 * "yyyy-MM-dd" keys to "yyyy年MM月dd日 X", where X is 今天, 明天 or the week day (星期一...).
	 */
	public static String[] formatDate(String[] aDates) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		SimpleDateFormat out = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		String[] result = new String[aDates.length];
		for (int i = 0; i < aDates.length; i++) {
			Date date;
			try {
				date = in.parse(aDates[i]);
			} catch (Exception e) {
				throw new IllegalArgumentException("not a yyyy-MM-dd date: " + aDates[i]);
			}
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			String day;
			if (isSameDay(c, today)) {
				day = "今天";
			} else if (isSameDay(c, tomorrow)) {
				day = "明天";
			} else {
				day = WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
			}
			result[i] = out.format(date) + " " + day;
		}
		return result;
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * For today's slots such as "10:00~12:00": true where the slot's last time has passed. A slot
	 * without a time is never over.
	 */
	public static boolean[] setOverTimes(String[] aTimes) {
		Calendar now = Calendar.getInstance();
		int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		boolean[] overs = new boolean[aTimes.length];
		for (int i = 0; i < aTimes.length; i++) {
			if (aTimes[i] == null) {
				continue;
			}
			Matcher m = TIME_PATTERN.matcher(aTimes[i]);
			int end = -1;
			while (m.find()) {
				end = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
			}
			overs[i] = end >= 0 && end <= nowMinutes;
		}
		return overs;
	}

	/**
	 * The day keys ("yyyy-MM-dd") in calendar order, earliest first, so index 0 is the nearest day.
	 */
	public static ArrayList<String> sortListDesc(ArrayList<String> aList) {
		if (aList == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>(aList);
		Collections.sort(list);
		return list;
	}

	/**
	 * A server time "yyyy-MM-dd HH:mm:ss" shown without seconds; other text is kept as it is.
	 */
	public static String setStringByString(String aTime) {
		if (aTime == null) {
			return "";
		}
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(aTime);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
		} catch (Exception e) {
			return aTime;
		}
	}

	/**
	 * Price over original price in tenths, e.g. 8.5 and 10 give "8.5折". Null when there is no
	 * discount. Throws on prices that are not numbers.
	 */
	public static String getDiscount(String aPrice, String aOriginalPrice) {
		BigDecimal price = new BigDecimal(aPrice.trim());
		BigDecimal original = new BigDecimal(aOriginalPrice.trim());
		if (original.signum() <= 0 || price.signum() < 0 || price.compareTo(original) >= 0) {
			return null;
		}
		BigDecimal discount = price.multiply(BigDecimal.TEN).divide(original, 1, RoundingMode.HALF_UP);
		if (discount.signum() <= 0 || discount.compareTo(BigDecimal.TEN) >= 0) {
			return null;
		}
		return discount.stripTrailingZeros().toPlainString() + "折";
	}

	/**
	 * A WeChat web page share: type 1 to a chat, 2 to the timeline. The thumbnail is the picture
	 * in aImageFile when it can be read, else the app icon.
	 */
	public static BaseReq getReq(Context aContext, String aImageFile, String aTitle, String aDesc, String aUrl, int aType) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = aUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = aTitle;
		msg.description = aDesc;
		Bitmap bmp = null;
		if (aImageFile != null && new File(aImageFile).isFile()) {
			bmp = BitmapFactory.decodeFile(aImageFile);
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(aContext.getResources(), R.drawable.ic_launcher);
		}
		if (bmp != null) {
			msg.thumbData = toThumb(bmp);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + UUID.randomUUID().toString();
		req.message = msg;
		req.scene = aType == 2 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		return req;
	}

	private static byte[] toThumb(Bitmap aBitmap) {
		int w = aBitmap.getWidth();
		int h = aBitmap.getHeight();
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(w, h));
		Bitmap thumb = Bitmap.createScaledBitmap(aBitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 85, outs);
		return outs.toByteArray();
	}
}
