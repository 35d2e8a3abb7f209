package cn.com.pelralor.pay;

/**
 * Alipay's result string, "resultStatus={9000};memo={...};result={...}".
 */
public class Result {

	public String resultStatus;

	public Result(String raw) {
		resultStatus = getValue(raw, "resultStatus");
	}

	/**
	 * What went wrong; callers ask only when the status is not 9000 (paid).
	 */
	public String getError() {
		if ("8000".equals(resultStatus)) {
			return "支付结果确认中";
		} else if ("6001".equals(resultStatus)) {
			return "用户取消";
		} else if ("6002".equals(resultStatus)) {
			return "网络连接出错";
		}
		return "支付失败";
	}

	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		int end = raw.indexOf("}", start);
		return end < 0 ? "" : raw.substring(start, end);
	}
}
