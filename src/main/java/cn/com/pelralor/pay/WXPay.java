package cn.com.pelralor.pay;

import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Sends a WeChat Pay request built from the server's pay_info (appid, partnerid, prepayid,
 * noncestr, timestamp, package, sign). The answer comes back to wxapi.WXPayEntryActivity.
 */
public class WXPay {

	private IWXAPI mApi;

	public WXPay(IWXAPI api) {
		mApi = api;
	}

	/**
	 * The pay request carries no open id, so it is not kept.
	 */
	public void setOpenID(String openID) {
	}

	public void sendReq(TreeNode payInfo) {
		if (payInfo == null) {
			return;
		}
		TreeNodes nodes = payInfo.getSubNodes();
		PayReq req = new PayReq();
		req.appId = nodes.getTreeNode("appid");
		req.partnerId = nodes.getTreeNode("partnerid");
		req.prepayId = nodes.getTreeNode("prepayid");
		req.nonceStr = nodes.getTreeNode("noncestr");
		req.timeStamp = nodes.getTreeNode("timestamp");
		req.packageValue = nodes.getTreeNode("package");
		req.sign = nodes.getTreeNode("sign");
		mApi.sendReq(req);
	}

	/**
	 * payInfo is the same pay_info as a JSON object string, as the web page passes it.
	 */
	public void sendReq(String payInfo) {
		TreeNodes nodes = new TreeNodes();
		try {
			nodes.JSON2Nodes(payInfo);
		} catch (Exception e) {
			return;
		}
		sendReq(nodes.returnTreeNode("response"));
	}
}
