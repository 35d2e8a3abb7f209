/*
 * Wraps one private SharedPreferences file, "basic_info", with typed static getters and setters.
 * Named accessors add fixed keys for app settings and the default returned when nothing is stored.
 * Each write opens an editor and commits synchronously on the calling thread, and each read
 * reopens the same file by name.
 */
package cn.com.pelralor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil
{
	/**
	 * Name of the single preferences file that every method here reads and writes.
	 */
	private static final String BASICINFO = "basic_info";
	
	/**
	 * Prefix joined to a caller-supplied suffix, so each caller gets its own refresh-time key.
	 */
	private static final String REFRESH_TIME = "date_refresh_time";
	private static final String LOGIN_STATUS = "login_status";
	private static final String DEFAULT_PAY_METHOD = "default_pay_method";
	private static final String ADDRESS_INFO = "address_info";
	private static final String DEFAULT_ADDRESS_INFO = "default_address_info";
	
	private static final String LASTORDER_INFO = "lastorder_info";
	
	/**
	 * Returns defaultValue when param is absent. A value stored under param with another type
	 * makes the typed getters throw ClassCastException.
	 */
	public static String getString(Context context, String param, String defaultValue)
	{
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		return pres.getString(param, defaultValue);
	}
	public static void saveString(Context context, String param, String value) {
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString(param, value);
		// commit writes synchronously and returns whether it succeeded; that boolean is not
		// checked here.
		editor.commit();
	}
	public static boolean getBoolean(Context context, String param, boolean defValue)
	{
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		return pres.getBoolean(param, defValue);
	}
	public static void saveBoolean(Context context, String param, boolean value)
	{
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean(param, value);
		editor.commit();
	}
	/**
	 * Long and int are stored as distinct types, so a value saved with saveLong must be read back
	 * with getLong.
	 */
	public static void saveLong(Context context, String param, long value)
	{
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putLong(param, value);
		editor.commit();
	}
	public static long getLong(Context context, String param, long defValue) {
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		return pres.getLong(param, defValue);
	}
	public static int getInt(Context context, String param, int defValue)
	{
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		return pres.getInt(param, defValue);
	}
	public static void saveInt(Context context, String param, int value)
	{
		SharedPreferences pres = context.getSharedPreferences(
				SharedPreferencesUtil.BASICINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putInt(param, value);
		editor.commit();
	}
	
	/**
	 * The key is the prefix plus param with no separator; for example, param "home" reads
	 * "date_refresh_timehome". A result of 0 means no time was saved.
	 */
	public static long getRefreshTime(Context context, String param) {
		return SharedPreferencesUtil.getLong(context, SharedPreferencesUtil.REFRESH_TIME+param, 0);
	}
	public static void setRefreshTime(Context context, String param, long time) {
		SharedPreferencesUtil.saveLong(context, SharedPreferencesUtil.REFRESH_TIME+param, time);
	}
	/**
	 * Returns "logout" when nothing is stored.
	 */
	public static String getLoginStatus(Context context) {
		return SharedPreferencesUtil.getString(context, LOGIN_STATUS, "logout");
	}
	public static void setLoginStatus(Context context, String value) {
		SharedPreferencesUtil.saveString(context, LOGIN_STATUS, value);
	}

  public static String getPayMethod(Context context) {
    // Returns "wallet" when no method is saved.
    return SharedPreferencesUtil.getString(context, DEFAULT_PAY_METHOD, "wallet");
  }
  public static void setPayMethod(Context context, String value) {
    SharedPreferencesUtil.saveString(context, DEFAULT_PAY_METHOD, value);
  }
  
  /**
   * Returns null until setAddressInfo stores a value; the default address lives under a separate
   * key.
   */
  public static String getAddressInfo(Context context) {
    return SharedPreferencesUtil.getString(context, ADDRESS_INFO, null);
  }
  public static void setDefaultAddressInfo(Context context, String value) {
    SharedPreferencesUtil.saveString(context, DEFAULT_ADDRESS_INFO, value);
  }
  public static String getDefaultAddressInfo(Context context) {
    return SharedPreferencesUtil.getString(context, DEFAULT_ADDRESS_INFO, null);
  }
  public static void setAddressInfo(Context context, String value) {
    SharedPreferencesUtil.saveString(context, ADDRESS_INFO, value);
  }
  
  public static String getLastorder(Context context) {
	    return SharedPreferencesUtil.getString(context, LASTORDER_INFO, null);
	  }
  public static void setLastorder(Context context, String value) {
	    SharedPreferencesUtil.saveString(context, LASTORDER_INFO, value);
	  }
  
  /** 当前小区 */
  public static String getCommunityName(Context context) {
    // The key is a literal rather than a constant, so any other reader must repeat the same
    // string.
    return SharedPreferencesUtil.getString(context, "community_name", null);
  }
  public static void setCommunityName(Context context, String value) {
    SharedPreferencesUtil.saveString(context, "community_name", value);
  }
  
  public static boolean getVersionFirstRun(Context context) {
    // Returns true until false is saved under "version_first_run".
    return SharedPreferencesUtil.getBoolean(context, "version_first_run", true);
  }
  public static void setVersionFirstRun(Context context, boolean value) {
    SharedPreferencesUtil.saveBoolean(context, "version_first_run", value);
  }
  /** 搜素关键字标识符 */
  public static String getKeyword(Context context) {
    // Returns null when no keyword has been saved.
    return SharedPreferencesUtil.getString(context, "search_keyword", null);
  }
  public static void setKeyword(Context context, String value) {
    SharedPreferencesUtil.saveString(context, "search_keyword", value);
  }
}
