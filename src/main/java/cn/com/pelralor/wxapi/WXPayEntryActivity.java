/*
 * Receives the WeChat SDK payment callback and forwards its error code as the "code" extra of an
 * "android.intent.action.PayCallReceiver" broadcast. The response is queued on a main-thread
 * Handler with a 500 ms delay while the activity finishes at once. As a result, the broadcast goes
 * out after finish() has been requested.
 */
package cn.com.pelralor.wxapi;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.com.pelralor.R;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;
import com.drameria.utils.KitkatUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends FragmentActivity implements IWXAPIEventHandler, DataServiceConnection.IConnectedListener {
  
  private WwjService mService;
  private DataServiceConnection mConnection;
  private IWXAPI mApi;
  /**
   * Created with the activity on the main thread, so the broadcast is sent from the main looper;
   * msg.arg1 holds the SDK error code.
   */
  private Handler mHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.PayCallReceiver");
      intent.putExtra("code", msg.arg1);
      sendBroadcast(intent);
      return false;
    }
  });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wxlayout);
    mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
    mApi.handleIntent(getIntent(), this);
    
    mConnection = new DataServiceConnection(this);
    Intent intent = new Intent(this, WwjService.class);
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
    Message msg = new Message();
    msg.arg1 = resp.errCode;
    // Every response is forwarded, success or failure, with no code filtered here.
    mHandler.sendMessageDelayed(msg, 500);
    finish();
  }

  @Override
  public void onServiceConnected(Service service) {
    mService = (WwjService) service;
  }
}
