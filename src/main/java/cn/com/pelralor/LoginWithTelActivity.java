/*
 * Signs a user in with a phone number and a one-time code sent by the server. onCreate starts and
 * binds WwjService and wires the views. Once onServiceConnected stores the service, executeTask
 * builds a DataWrap request on the service's context, and the reply comes back to this activity in
 * OnMessageHandler. The get-code button starts a 60-step countdown run by mHandler, and the shared
 * counter time decides whether typing in the phone field may re-enable that button. A successful
 * login copies the returned user data into the service context and preferences, broadcasts two
 * intents and finishes with result 1.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;

public class LoginWithTelActivity extends Activity implements DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private Button mGetCodeButton;
    private Button mConfirmButton;
    private LoadingDialog mLoadingDialog;
    private DataWrap mDataWrap;
    private WwjService mService;
    private DataServiceConnection mConnection;
    /**
     * Length of the resend countdown in one-second ticks. time holds SECONDS while idle, counts
     * down from it while running, and is set to -1 to cut a countdown short.
     */
    private final int SECONDS = 60;
    private int time = SECONDS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_tel);
        mConnection = new DataServiceConnection(this);
        Intent intent = new Intent(this, WwjService.class);
        // Binding delivers the service to onServiceConnected; starting it as well keeps it running
        // after this activity unbinds in onDestroy.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        view();
    }

    private void view() {
        mLoadingDialog = new LoadingDialog(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mGetCodeButton = (Button) findViewById(R.id.button_login_get_code);
        mGetCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The countdown starts at once, before the server answers; a failed answer stops
                // it through time = -1 in OnMessageHandler.
                mLoadingDialog.show();
                mHandler.sendEmptyMessage(0);
                // The phone text is sent as entered; the button is only enabled once that text has
                // at least 11 characters.
                executeTask("/Capi/verifyCode","tel="+mPhoneEdit.getText().toString());
            }
        });

        mConfirmButton = (Button) findViewById(R.id.button_login_confirm);
        mConfirmButton.setEnabled(true);
        mConfirmButton.setBackgroundResource(R.color.color12
                );
        mConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tel = mPhoneEdit.getText().toString();
                String code = mCodeEdit.getText().toString();
                // Both fields must be non-empty; no other format check is made here.
                if (!"".equals(tel) && !"".equals(code)) {
                    // the server checks the code it sent to this phone
                    mLoadingDialog.show();
                    executeTask("/Capi/login", "tel=" + tel, "code=" + code);

                } else {
                    Toast.makeText(LoginWithTelActivity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
                }

            }
        });

        mPhoneEdit = (EditText) findViewById(R.id.edittext_phonenumber);
        mPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a countdown runs, time is below SECONDS, so edits leave the button as the
                // countdown set it; the handler re-checks the length when the countdown ends.
                if (time >= SECONDS) {
                    if (s.toString().length() >= 11) {
                        setGetCodeButtonEnabled(true);
                    } else {
                        setGetCodeButtonEnabled(false);
                    }
                }
            }
        });
        mCodeEdit = (EditText) findViewById(R.id.edittext_code);
    }

    private void setGetCodeButtonEnabled(boolean enable) {
        mGetCodeButton.setEnabled(enable);
        if (enable) {
            mGetCodeButton.setBackgroundResource(R.drawable.shape14_2);
        } else {
            mGetCodeButton.setBackgroundResource(R.drawable.shape_d5d5d5);
        }
    }

    /**
     * Requires mService, which only onServiceConnected sets. Params are the command path followed
     * by key=value pairs. Each call replaces mDataWrap, so onDestroy can close only the most
     * recent request.
     */
    private void executeTask(String... params) {
        mDataWrap = new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(), params);
        mDataWrap.setOnMessageHandlerListener(this);
        mDataWrap.obtain();
    }

    @Override
    protected void onDestroy() {
        if (mDataWrap != null) {
            mDataWrap.closeTask();
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(Service service) {
        mService = (WwjService) service;
    }

    @Override
    public void OnMessageHandler(Object sender, Message msg) {
        // The dialog is dismissed for every reply, whichever request it answers.
        mLoadingDialog.dismiss();
        DataWrap datawrap = (DataWrap) msg.obj;
        if (datawrap.getCommandType().equals("/Capi/verifyCode")) {
            if (msg.what != 1) {
                // Any non-positive value sends the next countdown tick into the reset branch,
                // which restores the button text and enablement.
                time = -1;// 取消定时
                Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
            }
        } else if (datawrap.getCommandType().equals("/Capi/login")) {
            if (msg.what == 1) {
                // The openid, tel and address from the login reply are written into the service's
                // shared context, which other screens read through getDataWrapContext.
                String openID = datawrap.getDataNodes().getTreeNode("response.openid");
                WwjDataWrapContext context = mService.getDataWrapContext();
                context.setOpenID(openID);
                String tel = datawrap.getDataNodes().getTreeNode("response.customer.tel");
                String address = datawrap.getDataNodes().getTreeNode("response.customer.address");
                context.setTel(tel);
                context.setAddress(address);
                SharedPreferencesUtil.setLoginStatus(this,
                        datawrap.getDataNodes().getTreeNode("response.login_status"));
                Intent intent = new Intent("android.intent.action.CallReceiver");
                sendBroadcast(intent);
                Intent intent1 = new Intent("android.intent.action.CallOrderReceiver");
                sendBroadcast(intent1);
                // Result code 1 tells the caller that login succeeded; the back control finishes
                // without setting a result.
                setResult(1);
                finish();
            } else {
                Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Created with the activity instance, so it exists before any click can post to it. Each
     * message is one tick. For example, from time 60 the first tick shows 59 and re-posts itself
     * after 1000 ms, and the tick that finds time at 0 resets it to 60 about 60 seconds later.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (time > 0) {
                setGetCodeButtonEnabled(false);
                time--;
                mGetCodeButton.setText("获取验证码(" + time + ")");
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                if (mPhoneEdit.getText().toString().length() >= 11) {
                    setGetCodeButtonEnabled(true);
                }
                time = SECONDS;// 恢复时间
                mGetCodeButton.setText("获取验证码");
            }
            return false;
        }
    });

}
