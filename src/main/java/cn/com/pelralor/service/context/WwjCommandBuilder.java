/*
 * Turns a command path plus preformatted name=value arguments into a CmdRequest carrying the path,
 * a signed query string and a cache key. CreateCommand picks a scheme by path prefix. /AppApi
 * paths get a fixed parameter order and an MD5 of the time plus a key. /Capi paths go to
 * createCommand, which sorts every parameter and signs the whole string. Both read client and user
 * identity from the shared WwjDataWrapContext, so IDs stored there affect every later request.
 */
package cn.com.pelralor.service.context;

import com.drameria.net.CmdRequest;
import com.drameria.service.context.CommandBuilder;
import com.drameria.utils.MD5Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class WwjCommandBuilder extends CommandBuilder{

	/**
	 * The prefix of each path picks the signing scheme in CreateCommand; a path under neither
	 * /AppApi nor /Capi makes CreateCommand return null.
	 */
	public final static String CMD_LOGIN = "/Capi/login";

	public final static String CMD_PROLIST = "/Capi/prolist";
	public final static String CMD_INDEX = "/Capi/index2";

	public final static String CMD_EXCHANGELIST = "/Capi/scoreMarket";
	public final static String CMD_EXCHANGE = "/Capi/scoreExchange";
	public final static String CMD_CODEEXCHANGE = "/Capi/codeExchange";


	public final static String CMD_ORDERPOST = "/Capi/orderPost3";
	public final static String CMD_ORDERLIST = "/Capi/orderlist";
	public final static String CMD_ORDERDETAIL = "/Capi/orderDetail";
	public final static String CMD_ORDERREMIND = "/Capi/orderRemind";
	public final static String CMD_ORDERCANCEL = "/Capi/orderCancel";
	public final static String CMD_ORDERREORDER = "/Capi/orderReorder";
	public final static String CMD_ORDERFINISH = "/Capi/orderFinish";
	public final static String CMD_ADGRANT = "/Capi/adGrant";
	public final static String CMD_ADDETAIL = "/Capi/adDetail";

	public final static String CMD_MYADDRESS = "/Capi/myAddress";
	public final static String CMD_MYCOUPON = "/Capi/myCoupon";
	public final static String CMD_PRODETAIL = "/Capi/proDetail";
	public final static String CMD_SPECIALPRODUCT = "/Capi/specialProduct";
	public final static String CMD_MYADDRESSADD = "/Capi/myAddressAdd";

	public final static String CMD_RECHARGEORDER = "/Capi/rechargeOrder";
	public final static String CMD_ASSOCIATECOMMUNITY = "/Capi/setCommunity";
	public final static String CMD_MYADDRESSDELETE = "/Capi/myAddressDelete";
	public final static String CMD_ADLIST = "/Capi/adList";
	public final static String CMD_ADCANDYHISTORY = "/Capi/adCandyHistory";
	public final static String CMD_ADCATELIST = "/Capi/adCateList";
	public final static String CMD_SERVICETYPELIST = "/Capi/serviceCategoryList";
	public final static String CMD_SERVICELIST = "/Capi/serviceList";
	public final static String CMD_SERVICEDETAIL = "/Capi/serviceDetail";
	public final static String CMD_SERVICECONFIRM = "/Capi/serviceConfirm";
	public final static String CMD_SERVICEGETCONFIRM = "/Capi/serviceGetConfirm";
	public final static String CMD_GETEVALUATION = "/Capi/getOrderEvaluation";
	public final static String CMD_GETCITYBYINITIAL = "/Capi/getCityList";
	public final static String CMD_GETCOMMUNITYBYCITYID = "/Capi/getCommunityByCityId";
	public final static String CMD_GETCOMMUNITYBYPOSITION = "/Capi/getCommunityByPosition";
	public final static String CMD_SENDVERIFYSMS = "/AppApi/sendVerifySMS";
	public final static String CMD_BINDINGSAVE = "/AppApi/bindingSave";

	public final static String CMD_MYINFO = "/Capi/my";
	public final static String CMD_TUANDETAIL = "/AppApi/tuan_detail";
	public final static String CMD_TUANDETAIL2 = "/Capi/tuanDetail";
	public final static String CMD_TUANLIST = "/AppApi/tuan_list";
	public final static String CMD_TUANLIST2 = "/Capi/tuanList";

	public final static String CMD_SHOP = "/Capi/shopIndex";
	public final static String CMD_SERVICEORDER = "/Capi/serviceOrder";
	public final static String CMD_SERVICEORDER2 = "/Capi/serviceOrder2";
	public final static String CMD_SERVICEDETAIL2 = "/Capi/serviceDetail2";
	public final static String CMD_SHOPDETAIL = "/Capi/shopDetail";
	public final static String CMD_SHARECONTENT = "/Capi/shareContent";
	public final static String CMD_SHOPLIST = "/Capi/shopList";
	public final static String CMD_BINDMYINFO = "/AppApi/bindmyinfo";
	public final static String CMD_ONSTART = "/Capi/onStart";
	public final static String CMD_SETBAIDUUSERID = "/Capi/setBduserid";
	public final static String CMD_FAST = "/Capi/fast";
	public final static String CMD_SEARCHHISTORY = "/Capi/searchHistory";
	public final static String CMD_SEARCHPRODUCT = "/Capi/searchProduct";
	public final static String CMD_SEARCH = "/Capi/search";
	public final static String CMD_SETPAYINFO = "/Capi/setPayInfo";//更改配置信息，比如支付方式
	public final static String CMD_VERIFYCODE = "/Capi/verifyCode";
	public final static String CMD_GETRECHARGE = "/Capi/getRecharge";
	public final static String CMD_ORDEREVALUATE = "/Capi/orderEvaluate";//订单评论
	public final static String CMD_GETSHARE = "/Capi/getShare";//获取分享信息
	public final static String CMD_JOINSERVER = "/Capi/joinServer";//成为服务者
	public final static String CMD_GETSERVERCONTENT = "/Capi/getJoinServerContent";//获取成为服务者要填写的信息
	public final static String CMD_GETBUILDINGLISTBYCOMMUNITYID = "/AppApi/getBuildingListByCommunityid";//获取楼栋
	public final static String CMD_GETUNITLISTBYBUILDINGID = "/AppApi/getUnitListByBuildingid";//获取单元
	public final static String CMD_SUGGESTION = "/AppApi/suggestion";//发表意见
	public final static String CMD_GETSERVICEEVALUATION = "/Capi/getServiceOrderEvaluation";
	public final static String CMD_SERVICESHOPLIST = "/Capi/serviceshoplist";
	public final static String CMD_SERVICESHOPTYPELIST = "/Capi/serviceshopTypelist";
	public final static String CMD_SHOPTYPELIST = "/Capi/shopTypeListNew";//商品二级分类
	public final static String CMD_SERVICESHOPDETAIL = "/Capi/ServiceshopDetail";
	public final static String CMD_UPDATE = "/AppApi/update";//更新
	public final static String CMD_SERVICELISTONSHOP = "/Capi/servicelistOnshop";//服务者发布的宝贝分类
	
	/**
	 * Kept as the subclass type so the builder can reach WwjDataWrapContext methods such as
	 * getOpenID and getUserID.
	 */
	protected WwjDataWrapContext mDataWrapContext;
	public WwjCommandBuilder(WwjDataWrapContext dataWrapContext)
	{
		super(dataWrapContext);
		mDataWrapContext = dataWrapContext;
	}


	/**
	 * args[0] must be the path, and an empty array throws ArrayIndexOutOfBoundsException; every
	 * later element is appended verbatim, so callers pass already formed name=value text.
	 */
	@Override
	public CmdRequest CreateCommand(String... args)
	{
		CmdRequest request = null;
		String cmd = args[0];
		if(cmd.startsWith("/AppApi"))
		{
			 long time = System.currentTimeMillis();
			 // This signature covers only the millisecond timestamp and the key, so changing any
			 // other parameter leaves it unchanged.
			 String sign = time + "API_SIGN_KEY_PLACEHOLDER";
			 sign = MD5Utils.MD5(sign);
			 StringBuilder sb = new StringBuilder();
			 sb.append("client_version=").append(mDataWrapContext.getClientVersion()).append("&");
			 sb.append("imei=").append(mDataWrapContext.getIMEI()).append("&");
			 sb.append("os=").append("android").append("&");
			 // The userid field here is filled from the stored open ID, not from getUserID, and is
			 // left out when that value is empty.
			 String userId =  mDataWrapContext.getOpenID();
			 if(!"".equals(userId))
				 sb.append("userid=").append(userId).append("&");
			 sb.append("timestamp=").append(time).append("&");
			 sb.append("sign=").append(sign).append("&");
			 StringBuilder keyArgs =new StringBuilder();
			 for(int i = 1;i < args.length;i++)
			 {
				 sb.append(args[i]).append("&");
				 keyArgs.append(args[i]).append(";");
			 }

			 // Always true here because the fixed fields were already appended, so this only
			 // strips the trailing ampersand; with no extra args it strips the one after sign.
			 if(sb.length() > 0)
				 sb.delete(sb.length() - 1,sb.length());

			 request = new CmdRequest();
			 // The key leaves out the timestamp, so equal calls share a key; for example path
			 // /Capi/orderlist, user 42 and arg page=2 give /Capi/orderlist;42;page=2;.
			 request.Key = cmd + ";" + mDataWrapContext.getUserID() + ";" + keyArgs.toString();
			 request.Request = sb.toString();
			 request.Url = cmd;
		}
		else if(cmd.startsWith("/Capi"))
		{
			// /Capi requests use the sorted, whole-parameter signature built below.
			request = createCommand(args);
		}
		return request;
	}

	/**
	 * Fixed and caller parameters are sorted as whole strings, joined with ampersands and signed
	 * by an uppercased MD5 of that text plus a key entry; sign itself is then added last, outside
	 * the sort.
	 */
	private CmdRequest createCommand(String[] args)
	{
		CmdRequest request = null;
		String cmd = args[0];

		ArrayList<String> keyList = new ArrayList<String>();
        //固有参数
        keyList.add("client_version="+mDataWrapContext.getClientVersion());
        keyList.add("ver_no="+mDataWrapContext.getVersion());
        keyList.add("imei="+ mDataWrapContext.getIMEI());
        keyList.add("device_type=android");
        String userId =  mDataWrapContext.getUserID();
        // Empty IDs are dropped from both the query and the signed text, so a request without a
        // stored user simply lacks them.
        if(!"".equals(userId) ){
            keyList.add("userid="+userId);
        }
        String openId = mDataWrapContext.getOpenID();
        if(!"".equals(openId)){
        	keyList.add("openid="+openId);
        }
        long time = System.currentTimeMillis();
        // The timestamp is inside the signed text, so calls made in different milliseconds get
        // different signs.
        keyList.add("time_stamp="+ time);
        StringBuilder keyArgs =new StringBuilder();
         for(int i = 1;i < args.length;i++) {
            keyList.add(args[i]);
            keyArgs.append(args[i]).append(";");
         }
       //排序
		Object[] keyStr = keyList.toArray();
		// Sorting compares the full name=value text, not names alone: page=2 sorts before
		// pagesize=10 because '=' is below 's', and duplicate names are both kept in sorted order.
		Arrays.sort(keyStr);
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<keyStr.length;i++){
			sb.append(keyStr[i]).append("&");

		}
		String sign = "";
		// Always true because at least five fixed entries exist; the joined text ends with an
		// ampersand, so the key becomes its last pair.
		if(sb.length()>0) {
			sign = sb.toString();
			//签名 生成 sign
			sign = MD5Utils.MD5(sign + "key=API_SIGN_KEY_PLACEHOLDER");// 此处应为平台设定的秘钥
			// Locale.ENGLISH keeps the uppercase result independent of the device locale.
			sign = sign.toUpperCase(Locale.ENGLISH);
		}

		// sign is appended after hashing, so it is not part of the text it signs.
		sb.append( "sign=").append(sign);

        request = new CmdRequest();
        request.Key = cmd + ";" + mDataWrapContext.getUserID() + ";" + keyArgs.toString();
        request.Request = sb.toString();
        request.Url = cmd;

		return request;
	}

}
