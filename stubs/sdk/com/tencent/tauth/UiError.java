// Stand-in for the QQ SDK (not the real one): an error reported by a QQ request.
package com.tencent.tauth;

public class UiError {

	public String errorMessage;
}
