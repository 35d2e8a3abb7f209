/*
 * Holds client-side user state. Phone, name, address, coordinates and tokens live in memory fields
 * and last only as long as this object. User ID and open ID are stored in the private "userinfo"
 * SharedPreferences file and are read back on every get, so they survive restarts. Order status
 * and payment codes are kept here as string constants. The ID getters return an empty string when
 * nothing is stored, which WwjCommandBuilder checks to decide whether to send those parameters.
 */
package cn.com.pelralor.service.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.drameria.service.context.DataWrapContext;

public class WwjDataWrapContext extends DataWrapContext
{
	/**
	 * Kept so each ID get or set can open the "userinfo" preferences again.
	 */
	private Context mContext;

	/**
	 * Order status codes are strings from "0" to "6", not integers.
	 */
	public static final String ORDER_NOTPAY = "0";//待付款
	public static final String ORDER_NOTCONFIRM = "1";//待确认
	public static final String ORDER_CONFIRM = "2";//已确认
	public static final String ORDER_SENDING = "3";//配送中
	public static final String ORDER_FINISH = "4";//已完成
	public static final String ORDER_CANCEL = "5";//已取消
	public static final String ORDER_BACK = "6";//已退款


	public static final String PAY_WX = "1";//微信支付
	public static final String PAY_SELF = "0";//货到付款



	public WwjDataWrapContext(Context context)
	{
		super(context);
		mContext = context;
	}

	private String mTel;
	private String mName;
	private String mAddress;
	/**
	 * Coordinates start as empty strings rather than null, so callers can append them without a
	 * null check.
	 */
	private String mLatitude = "";//纬度
	private String mLongitude = "";//经度

	/**
	 * Tokens stay null until set, and their getters return them unchanged.
	 */
	private String mRefreshToken;
	private String mToken;

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String latitude) {
		this.mLatitude = latitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		this.mLongitude = longitude;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.mRefreshToken = refreshToken;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public void setOpenID(String value)
	{
		SharedPreferences userInfo = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// commit writes synchronously, so a later getOpenID sees the new value; its boolean result
		// is ignored.
		userInfo.edit().putString("openid2_0", value).commit();
	}

	public String getOpenID()
	{
		SharedPreferences userInfo = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		return userInfo.getString("openid2_0", "");
	}

	public void setTel(String value) {
		mTel = value;
	}



	public String getTel() {
		// Both null and the literal text "null" count as no phone and give an empty string.
		return (mTel != null && !"null".equals(mTel)) ? mTel : "";
	}

	public void setName(String value) {
		mName = value;
	}

	public String getName() {
		// Only null is mapped to an empty string here; the literal text "null" is returned as it
		// is.
		return mName == null ? "" : mName;
	}

	public void setAddress(String value) {
		mAddress = value;
	}

	public String getAddress() {
		return (mAddress != null && !"null".equals(mAddress)) ? mAddress : "";
	}

	public String getUserID()
	{
		SharedPreferences userInfo = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// An empty string when never stored, which leads the builder to omit userid.
		return userInfo.getString("userid", "");
	}

	public void setUserID(String value)
	{
		SharedPreferences userInfo = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userInfo.edit().putString("userid", value).commit();
	}

}
