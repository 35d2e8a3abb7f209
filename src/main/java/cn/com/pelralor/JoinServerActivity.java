/*
 * Shows the form for applying as a service provider, once a content request has loaded the service
 * types to offer. After WwjService binds, onServiceConnected requests
 * "/Capi/getJoinServerContent", and initView builds the type grid from that reply and reveals the
 * form. The submit button sends the name, phone, both radio choices and the selection string
 * through executeTask. Every reply comes back to OnMessageHandler, which dispatches on the command
 * type and then dismisses the loading dialog. mDataWrap holds the latest request so that onDestroy
 * can close it before unbinding.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.service.WwjService;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class JoinServerActivity extends Activity implements DataServiceConnection.IConnectedListener,OnMessageHandlerListener {

	private WwjService mService;
	private DataServiceConnection mConnection;
	private DataWrap mDataWrap;
	private LoadingDialog mLoadingDialog;
	
	private String mCode;
	private EditText mEditTextTel;
	private Button mButtonGetCode;
	/**
	 * Length of the verification-code countdown, in seconds; time counts down from it and is reset
	 * to it.
	 */
	private final int SECONDS=60;
	private int time=SECONDS;
	/**
	 * One entry per service type from "response.servicelist": 1 means selected, 0 means not. It is
	 * empty until initView finds that list node, so a reply without it offers nothing to select.
	 */
	private int[] mSelect_Serve_Content=new int[0];
	
	private LinearLayout mRootLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRootLayout=(LinearLayout) View.inflate(this, R.layout.activity_join_server, null);
		setContentView(mRootLayout);
		
		mConnection =new DataServiceConnection(this);
		Intent intent =new Intent(this, WwjService.class);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
		startService(intent);
	}
	/**
	 * Each message lowers time by one, shows the remaining seconds and schedules itself again 1000
	 * ms later. Once time is no longer positive, the button is re-enabled only if the phone field
	 * holds at least 11 characters, and time goes back to SECONDS. A verifyCode error sets time to
	 * -1, so the next tick ends the countdown at once.
	 */
	private Handler mHandler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(time>0){
				setButtonGetCode(false);
				time=time-1;
				mButtonGetCode.setText("获取验证码("+time+")");
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}else{
				if(mEditTextTel.getText().toString().length()>=11){
					setButtonGetCode(true);
				}
				time=SECONDS;
				mButtonGetCode.setText("获取验证码");
			}
			return false;
		}
	});
	
	private void initView(DataWrap aData){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEditTextTel=(EditText) findViewById(R.id.join_server_tel);
		
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editName=(EditText) findViewById(R.id.join_server_name);
				String name =editName.getText().toString();
				
				String tel=mEditTextTel.getText().toString();
				
				// serve_content writes the selection array as digits, one per type, so {0,1,0}
				// gives "010". typeSelected records whether at least one type is selected.
				boolean typeSelected=false;
				StringBuffer serve_content=new StringBuffer();
				for(int i=0;i<mSelect_Serve_Content.length;i++){
					serve_content.append(mSelect_Serve_Content[i]);
					if(mSelect_Serve_Content[i]==1){
						typeSelected=true;
					}
				}
				
				// Submits only when name and phone are non-empty and at least one service type is
				// selected; otherwise a toast asks for the missing input.
				if(!"".equals(name) && !"".equals(tel) && typeSelected){
					RadioGroup rg1=(RadioGroup) findViewById(R.id.radioGroup1);
					int radioButtonId=rg1.getCheckedRadioButtonId();
					RadioButton rb1=(RadioButton) findViewById(radioButtonId);
					
					RadioGroup rg2=(RadioGroup) findViewById(R.id.radioGroup2);
					int radioButtonId2=rg2.getCheckedRadioButtonId();
					RadioButton rb2=(RadioButton) findViewById(radioButtonId2);
					
					// The first argument is the command that OnMessageHandler later matches
					// through getCommandType; the rest are key=value pairs. The tags of the
					// checked radio buttons become work_type and serve_scale.
					executeTask("/Capi/joinServer","name="+name,"tel="+tel,"work_type="+rb1.getTag(),"serve_scale="+rb2.getTag(),"serve_content="+serve_content);
				}else{
					Toast.makeText(JoinServerActivity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(JoinServerActivity.this, WebActivity.class);
				intent.putExtra("url", "http://www.service-host.example/Index/joinus");
				intent.putExtra("title", "成为服务商");
				startActivity(intent);
			}
		});
		
		// A cell's tag is its index into mSelect_Serve_Content, so a click flips that entry
		// between 0 and 1 and swaps the cell background to match. A tag that is not a number, or
		// is out of range, throws; the exception is caught and printed, and nothing changes.
		View.OnClickListener cellClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					int index=Integer.parseInt(v.getTag().toString());
					if(mSelect_Serve_Content[index]==0){
						v.setBackgroundResource(R.drawable.ic_time_selected);
						mSelect_Serve_Content[index]=1;
					}else{
						v.setBackgroundResource(R.drawable.bg_time_unselect);
						mSelect_Serve_Content[index]=0;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		};
		
		TreeNode node=aData.getDataNodes().returnTreeNode("response.servicelist");
		if(node!=null){
			TreeNodes sub=node.getSubNodes();
			
			int length=sub.size();
			// Rows of four, rounded up. For example, 6 types give 6/4 + 1 = 2 rows, and the second
			// row holds indexes 4 and 5.
			int count=length/4+(length%4==0?0:1);
			// Sized to the list and all zero, so nothing starts out selected.
			mSelect_Serve_Content=new int[length];
			
			LinearLayout layout=(LinearLayout) findViewById(R.id.linearLayout1);
			for(int i=0;i<count;i++){
				View v=View.inflate(this, R.layout.component_serve_content_item,null);
				TextView t1=(TextView) v.findViewById(R.id.item_text_serve_content1);
				t1.setText(sub.getTreeNode(i*4).value);
				t1.setTag(i*4);
				t1.setBackgroundResource(R.drawable.bg_time_unselect);
				t1.setOnClickListener(cellClickListener);
				
				// Each further cell is filled only while its index is below length. The cells left
				// over in the last row are made INVISIBLE rather than GONE, so they keep their
				// space and the cells that are shown keep the same width as in full rows.
				if(i*4+1<length){
					TextView t2=(TextView) v.findViewById(R.id.item_text_serve_content2);
					t2.setText(sub.getTreeNode(i*4+1).value);
					t2.setTag(i*4+1);
					t2.setBackgroundResource(R.drawable.bg_time_unselect);
					t2.setOnClickListener(cellClickListener);
					if(i*4+2<length){
						TextView t3=(TextView) v.findViewById(R.id.item_text_serve_content3);
						t3.setText(sub.getTreeNode(i*4+2).value);
						t3.setTag(i*4+2);
						t3.setBackgroundResource(R.drawable.bg_time_unselect);
						t3.setOnClickListener(cellClickListener);
						
						if(i*4+3<length){
							TextView t4=(TextView) v.findViewById(R.id.item_text_serve_content4);
							t4.setText(sub.getTreeNode(i*4+3).value);
							t4.setTag(i*4+3);
							t4.setBackgroundResource(R.drawable.bg_time_unselect);
							t4.setOnClickListener(cellClickListener);
						}else{
							v.findViewById(R.id.item_text_serve_content4).setVisibility(View.INVISIBLE);
						}
						
					}else{
						v.findViewById(R.id.item_text_serve_content3).setVisibility(View.INVISIBLE);
						v.findViewById(R.id.item_text_serve_content4).setVisibility(View.INVISIBLE);
					}
					
				}else{
					v.findViewById(R.id.item_text_serve_content2).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.item_text_serve_content3).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.item_text_serve_content4).setVisibility(View.INVISIBLE);
				}
				
				layout.addView(v);
			}
		}
		
		// The loading view is swapped for the form and the submit button only after the content
		// reply has been applied.
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
		findViewById(R.id.button2).setVisibility(View.VISIBLE);
	}

	/**
	 * 连接成功
	 */
	@Override
	public void onServiceConnected(Service service) {
		mService=(WwjService) service;
		// This becomes mDataWrap until executeTask replaces it with a later request.
		mDataWrap=new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(), "/Capi/getJoinServerContent");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	
	/**
	 * Enabled or disabled, the button also gets a matching background.
	 */
	private void setButtonGetCode(boolean enabled){
		mButtonGetCode.setEnabled(enabled);
		if(enabled){
			mButtonGetCode.setBackgroundResource(R.drawable.shape14_2);
		}else{
			mButtonGetCode.setBackgroundResource(R.drawable.shape_d5d5d5);
		}
	}
	
	/**
	 * Needs mService, which is set in onServiceConnected. The form only appears after the content
	 * reply, which that connection starts. The loading dialog is made once and reused.
	 */
	private void executeTask(String ...args){
		if(mLoadingDialog==null){
			mLoadingDialog=new LoadingDialog(this);
		}
		mLoadingDialog.show();
		
		mDataWrap=new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(), args);
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap datawrap=(DataWrap) msg.obj;
		if(datawrap.getCommandType().equals("/Capi/joinServer")){
			// what == 1 means a reply arrived. With any status other than "0", only the dialog is
			// dismissed.
			if(msg.what==1){
				if("0".equals(datawrap.getStatus())){
					// Clears the form. inflate attaches the success layout to mRootLayout and
					// returns mRootLayout, so the lookups below search the new content.
					mRootLayout.removeAllViews();
					View v=View.inflate(this, R.layout.activity_join_succeed, mRootLayout);
					v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					v.findViewById(R.id.button_join_serve_download).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=YOUR_APP_PACKAGE");
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
						}
					});
				}
			}else{
				// the server's errmsg, or the network error when no reply came
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}else if(datawrap.getCommandType().equals("/Capi/verifyCode")){
			if(msg.what==1){
				if("0".equals(datawrap.getStatus())){
					// The code is kept in mCode.
					mCode=datawrap.getDataNodes().getTreeNode("response.verify_code");
				}
			}else{
				// Ends the running countdown on its next tick.
				time=-1;
				Toast.makeText(this, datawrap.getDataNodes().getTreeNode("response.errmsg"), Toast.LENGTH_SHORT).show();
			}
		}else if(datawrap.getCommandType().equals("/Capi/getJoinServerContent")){
			// Without this content there is no form to show, so a failure shows a toast and closes
			// the screen.
			if(msg.what==1){
				if("0".equals(datawrap.getStatus())){
					initView(datawrap);
				}else{
					Toast.makeText(this, datawrap.getDataNodes().getTreeNode("response.errmsg"), Toast.LENGTH_SHORT).show();
					finish();
				}
			}else{
				Toast.makeText(this, "网络不给力，请重新尝试", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
		// Null until executeTask has run once, because the content request shows no dialog.
		if(mLoadingDialog!=null){
			mLoadingDialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		// Only the most recent request is closed, then the service binding made in onCreate is
		// released.
		if(mDataWrap!=null){
			mDataWrap.closeTask();
		}
		unbindService(mConnection);
		super.onDestroy();
	}
}
