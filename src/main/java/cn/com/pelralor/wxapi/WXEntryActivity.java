/*
 * Handles WeChat SDK callbacks. A successful auth response triggers a background exchange of the
 * code for tokens and profile at api.weixin.qq.com. That is followed by a login call to the app's
 * server through the bound service, and its result is saved and broadcast before the activity
 * closes. Other successful responses show a toast and close, and failed responses close. The
 * worker thread and the main-thread Handler share the service's token context and the profile
 * fields, handed over by message what=2. The token and login steps read mService, so
 * onServiceConnected must have run first.
 */
package cn.com.pelralor.wxapi;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.net.HttpInvoke;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.KitkatUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends FragmentActivity implements IWXAPIEventHandler, DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
  
  private WwjService mService;
  private DataServiceConnection mConnection;
  private IWXAPI mApi;
  private Handler mHandler;
  /**
   * Written on the worker thread before message 2 is posted and read on the main thread when it is
   * handled. Posting through the Handler orders the write before the read.
   */
  private String mNickName, mHeadPic, mUnionID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("xxxx", "yyyyyyyyyyyyyy0");
    setContentView(R.layout.wxlayout);
    
    mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
    // Dispatches the launching intent to onReq or onResp.
    mApi.handleIntent(getIntent(), this);
    
    // Created in onCreate, so it handles messages on the main thread. what=1 reports failure and
    // closes, and what=2 carries the openid and starts the server login, whose reply arrives in
    // OnMessageHandler.
    mHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        if(msg.what == 0){
          finish();
        }else if(msg.what == 1) {
          Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
          finish();
        }else if(msg.what == 2) { //登录成功
          String openid = (String) msg.obj;
          DataWrap dataWrap = new DataWrap(WXEntryActivity.this, 
              mService.getDataWrapContext(),
              mService.getDataWrapContext(), "/Capi/login", "openid="+openid,"nickname="+mNickName,"headimgurl="+mHeadPic,"unionid="+mUnionID);
          dataWrap.setOnMessageHandlerListener(WXEntryActivity.this);
          dataWrap.obtain();
        }
        return false;
      }
    });
    
    mConnection = new DataServiceConnection(this);
    Intent intent = new Intent(this, WwjService.class);
    // Binding delivers mService through onServiceConnected. startService also starts the service,
    // so it can keep running after onDestroy unbinds.
    bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
    startService(intent);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    KitkatUtils.toggleHideyBar(this);
  }
  
  @Override
  protected void onDestroy() {
    unbindService(mConnection);
    super.onDestroy();
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    Log.i("xxxx", "yyyyyyyyyyyyyy1");
    // Any error code other than ERR_OK closes the activity without a message.
    if(resp.errCode == BaseResp.ErrCode.ERR_OK){
      if (resp instanceof SendAuth.Resp) {
        final String code = ((SendAuth.Resp) resp).code;
        // The network calls run off the main thread, and any exception, including an unparseable
        // reply, becomes message 1.
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              HttpInvoke invoke = new HttpInvoke();
              invoke.setProtocol("https");
              invoke.setHost("api.weixin.qq.com");
              invoke.setPort("");
              invoke.setUrl("/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="+code+"&grant_type=authorization_code");
              invoke.invoke();
              invoke.close();
              byte[] data = invoke.getResponseData();
              String sData = new String(data);
              TreeNodes nodes = new TreeNodes();
              nodes.JSON2Nodes(sData);
              String access_token = nodes.getTreeNode("response.access_token");
              String refresh_token = nodes.getTreeNode("response.refresh_token");
              String openid = nodes.getTreeNode("response.openid");  //拿到了access_token-openid-refresh_token
              
              // Tokens go into the shared context before the profile request, so they stay stored
              // even if that request fails.
              WwjDataWrapContext context = mService.getDataWrapContext();
              context.setToken(access_token);
              context.setRefreshToken(refresh_token);
              
              // The profile request depends on access_token and openid from the first reply, so
              // the two calls must run in this order.
              invoke = new HttpInvoke();
              invoke.setProtocol("https");
              invoke.setHost("api.weixin.qq.com");
              invoke.setPort("");
              invoke.setUrl("/sns/userinfo?access_token="+access_token+"&openid="+openid);
              invoke.invoke();
              invoke.close();
              data = invoke.getResponseData();
              sData = new String(data);
              TreeNodes nodes1 = new TreeNodes();
              nodes1.JSON2Nodes(sData);
              mNickName = nodes1.getTreeNode("response.nickname");
              mHeadPic = nodes1.getTreeNode("response.headimgurl");
              mUnionID = nodes1.getTreeNode("response.unionid"); 
              
              Message message = new Message(); //交给主线程登录服务端
              message.what = 2;
              message.obj = openid;
              mHandler.sendMessage(message);
            }catch (Exception e) {
              mHandler.sendEmptyMessage(1);
            }
          }
        });
        t.start();
      }else {
        // Reached only with ERR_OK for responses that are not auth responses, so the first case's
        // toast is the one shown.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
            break;
        }
        finish();
      }
    }else {
      finish();
    }
  }

  @Override
  public void onServiceConnected(Service service) {
    mService = (WwjService) service;
  }

  /**
   * Handles only the /Capi/login reply. what=1 copies the openid, phone and address into the
   * service context, stores the login status in preferences, sends both broadcasts and finishes
   * with result code 1. Any other what shows the wrapper's error and finishes.
   */
  @Override
  public void OnMessageHandler(Object sender, Message msg) {
    DataWrap dataWrap = (DataWrap) msg.obj;
    if(dataWrap.getCommandType().equals("/Capi/login")) {
      if(msg.what == 1){
        String openID = dataWrap.getDataNodes().getTreeNode("response.openid");
        WwjDataWrapContext context = mService.getDataWrapContext();
        context.setOpenID(openID);
        String tel = dataWrap.getDataNodes().getTreeNode("response.customer.tel");
        String address = dataWrap.getDataNodes().getTreeNode("response.customer.address");
        context.setTel(tel);
        context.setAddress(address);
        SharedPreferencesUtil.setLoginStatus(this, dataWrap.getDataNodes().getTreeNode("response.login_status"));
        
        Intent intent = new Intent("android.intent.action.LoginCallReceiver");
        sendBroadcast(intent);
        Intent intent1 = new Intent("android.intent.action.WXLoginReceiver");
        sendBroadcast(intent1);
        
        setResult(1);
        finish();
      }else {
        Toast.makeText(this, dataWrap.getError(), Toast.LENGTH_SHORT).show();
        finish();
      }
    }
  }
}
