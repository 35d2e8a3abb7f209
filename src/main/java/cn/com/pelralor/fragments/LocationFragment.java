/*
 * Loads the user's current binding from "/AppApi/bindmyinfo" and shows a form for choosing
 * community, building, unit, floor and room and for entering nickname, phone and SMS code, which
 * it then submits to "/AppApi/bindingSave". Each list request goes through a DataWrap whose
 * listener calls doOnMessage, which maps the command type to a what code and posts it to mHandler.
 * doMessageHandler then dismisses the waiting dialog and shows the matching choice dialog or
 * toast. Choices are made top-down: when a list arrives, the selections below it are cleared. The
 * ID fields, mLevel, mRoom, mLevelNum and mRoomNum are the state these steps share. An SMS
 * receiver is registered in onCreate and unregistered in onDestroy, and it fills the code field.
 */
package cn.com.pelralor.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.MainActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.dialog.WaitingDialog;

import com.drameria.data.DataWrap;
import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.BitmapUtils;

/**
 * Implements ILoadImageListener so that the ImageCache started in doView calls loadImageEnded once
 * the head picture has loaded.
 */
public class LocationFragment extends DataWrapFragment implements
		ILoadImageListener {
	private ImageView mImageView;
	private TextView mCommunityText;
	private TextView mBuildingText;
	private TextView mUnitText;
	private TextView mLevelText;
	private TextView mRoomText;
	private EditText mNicknameEdit;
	private EditText mPhoneEdit;
	private EditText mCodeEdit;
	private String mImageUrl;
	private WaitingDialog mWaitingDialog;
	/**
	 * An empty string in any of the three ID fields means that level has not been chosen, and the
	 * click handlers and the save checks test for "".
	 */
	private String mCommunity_ID = "";
	private String mBuilding_ID = "";
	private String mUnit_ID = "";
	/**
	 * -1 means not chosen. Otherwise mLevel is the 1-based floor, and mRoom is floor*100 plus the
	 * 1-based room index, so the second room on floor 3 is 302.
	 */
	private int mLevel = -1;
	private int mRoom = -1;
	/**
	 * Created in onCreate. Replies from DataWrap listeners are posted here so that dialogs and
	 * toasts run on the thread that created it.
	 */
	private Handler mHandler;
	/**
	 * Set only when a unit is picked and stay 0 until then. doClick4 refuses to open while
	 * mLevelNum is 0.
	 */
	private int mLevelNum;
	private int mRoomNum;
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private SMSReceiver mSMSReceiver;
	/**
	 * When this equals "1", a successful save also starts MainActivity and finishes the current
	 * activity.
	 */
	private String mStarted;

	public void setStarted(String aValue) {
		mStarted = aValue;
	}

	/**
	 * Turns the "pdus" extra into SmsMessage objects. For texts from one fixed sender address it
	 * copies the text between 【 and 】 into the code field; for example, a body "...【4821】..."
	 * yields "4821".
	 */
	public class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& intent.getAction() != null
					&& ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
				// The extra holds one byte array per PDU, so a single intent can carry several
				// message parts, and each part is checked on its own.
				Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
				SmsMessage[] messages = new SmsMessage[pduArray.length];
				for (int i = 0; i < pduArray.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
				}
				for (SmsMessage cur : messages) {
					String address = cur.getDisplayOriginatingAddress();
					String body = cur.getDisplayMessageBody();
					// Messages from any other sender are ignored, and so are bodies that lack the
					// bracket pair in the right order.
					if (address.equals("10655000000000000")) {
						int startIndex = body.indexOf("【");
						int endIndex = body.indexOf("】");
						// the verification code is enclosed in 【】
						if (startIndex >= 0 && endIndex > startIndex)
							mCodeEdit.setText(body.substring(startIndex + 1,
									endIndex));
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback returns false, so Handler's own handleMessage also runs after
		// doMessageHandler. Because onCreate runs on the main thread, this handler posts to the
		// main looper.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				doMessageHandler(msg);
				return false;
			}
		});
		mSMSReceiver = new SMSReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION); // only for sms
		// Registered against the activity. onDestroy must unregister this same instance, or the
		// activity keeps a receiver that points into a dead fragment.
		getActivity().registerReceiver(mSMSReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mSMSReceiver);
		super.onDestroy();
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		super.onLoading(aLayout);
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		// Starts the first fetch. Its result arrives through onCached or onDataOk, and both of
		// them pass it to doView.
		createDataWrap("/AppApi/bindmyinfo").obtain();
	}

	/**
	 * Reads the binding response into the fields and turns a null ID into "" so that the later
	 * equals checks hold. It inflates and wires the form only once, then on every call reloads the
	 * head picture and refills the text.
	 */
	private void doView(RelativeLayout aLayout, DataWrap aData) {
		TreeNodes nodes = aData.getDataNodes();
		mImageUrl = nodes.getTreeNode("response.customerinfo.headpic");
		mCommunity_ID = nodes.getTreeNode("response.community.id");
		mBuilding_ID = nodes.getTreeNode("response.building.id");
		mUnit_ID = nodes.getTreeNode("response.unit.id");
		if (mCommunity_ID == null)
			mCommunity_ID = "";
		if (mBuilding_ID == null)
			mBuilding_ID = "";
		if (mUnit_ID == null)
			mUnit_ID = "";
		// Floor and room come from the server only when the user is already bound. The room value
		// is parsed as is, so it must be in the same floor*100+n form that doClick5 builds.
		if (nodes.getTreeNode("response.binded").equals("1")) {
			mLevel = Integer.parseInt(nodes.getTreeNode("response.floor"));
			mRoom = Integer.parseInt(nodes.getTreeNode("response.room"));

		}
		// mImageView is first assigned below, after the form has been inflated, so this block runs
		// once per fragment instance and later calls reuse the same views.
		if (mImageView == null) {
			aLayout.removeAllViews();
			View.inflate(this.getActivity(), R.layout.locationlayout1, aLayout);
			mCommunityText = (TextView) aLayout.findViewById(R.id.textView1);
			mBuildingText = (TextView) aLayout.findViewById(R.id.textView2);
			mUnitText = (TextView) aLayout.findViewById(R.id.textView3);
			mLevelText = (TextView) aLayout.findViewById(R.id.textView4);
			mRoomText = (TextView) aLayout.findViewById(R.id.textView6);
			mNicknameEdit = (EditText) aLayout.findViewById(R.id.textView7);
			mPhoneEdit = (EditText) aLayout.findViewById(R.id.textView8);
			mCodeEdit = (EditText) aLayout.findViewById(R.id.textView9);
			// Each field and the arrow image beside it share one click handler, so a tap on either
			// opens the same picker.
			mCommunityText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick1();
				}
			});
			aLayout.findViewById(R.id.imageView3).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doClick1();
						}
					});
			mBuildingText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick2();
				}
			});
			aLayout.findViewById(R.id.imageView4).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doClick2();
						}
					});
			mUnitText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick3();
				}
			});
			aLayout.findViewById(R.id.imageView5).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doClick3();
						}
					});
			mLevelText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick4();
				}
			});
			aLayout.findViewById(R.id.imageView6).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doClick4();
						}
					});
			mRoomText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick5();
				}
			});
			aLayout.findViewById(R.id.imageView7).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doClick5();
						}
					});
			// Sends the typed phone number to "/AppApi/sendVerifySMS". A success becomes what 6
			// and a failure becomes what 0, through doOnMessage.
			aLayout.findViewById(R.id.button1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is 3.5/4 of the screen width; for example, 1080 px gives
							// 945.
							int widthMax = (int) (mDataWrapContext
									.getScreenWidth() * 3.5 / 4.0);
							mWaitingDialog = new WaitingDialog(getActivity(),
									R.style.MyDialog, widthMax);
							mWaitingDialog.show();
							DataWrap dataWrap = new DataWrap(getActivity(),
									mDataWrapContext, mDataWrapContext,
									"/AppApi/sendVerifySMS", "tel="
											+ mPhoneEdit.getText());
							dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
								@Override
								public void OnMessageHandler(Object sender,
										Message message) {
									doOnMessage(message);
								}
							});
							dataWrap.obtain();
						}
					});
			
			aLayout.findViewById(R.id.button2).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The checks run top to bottom and the first missing value shows its
							// toast. When all pass, the room is sent as the last two digits of
							// mRoom, zero-padded, so 302 gives room=02 next to floor=3.
							if (mCommunity_ID.equals(""))
								Toast.makeText(getActivity(), "请选择小区",
										Toast.LENGTH_SHORT).show();
							else if (mBuilding_ID.equals(""))
								Toast.makeText(getActivity(), "请选择栋数",
										Toast.LENGTH_SHORT).show();
							else if (mUnit_ID.equals(""))
								Toast.makeText(getActivity(), "请选择单元",
										Toast.LENGTH_SHORT).show();
							else if (mLevel == -1)
								Toast.makeText(getActivity(), "请选择楼层",
										Toast.LENGTH_SHORT).show();
							else if (mRoom == -1)
								Toast.makeText(getActivity(), "请选择房间号",
										Toast.LENGTH_SHORT).show();
							else if (mNicknameEdit.getText().length() == 0)
								Toast.makeText(getActivity(), "请输入您的昵称",
										Toast.LENGTH_SHORT).show();
							else if (mPhoneEdit.getText().length() == 0)
								Toast.makeText(getActivity(), "请输入您的手机号码",
										Toast.LENGTH_SHORT).show();
							else if (mCodeEdit.getText().length() == 0)
								Toast.makeText(getActivity(), "请输入验证码",
										Toast.LENGTH_SHORT).show();
							else {
								// the server checks the code typed against the one it sent
								DataWrap dataWrap = new DataWrap(
										getActivity(), mDataWrapContext,
										mDataWrapContext,
										"/AppApi/bindingSave",
										"telcode=" + mCodeEdit.getText(),
										"tel=" + mPhoneEdit.getText(),
										"community_id=" + mCommunity_ID,
										"building_id=" + mBuilding_ID,
										"unit_id=" + mUnit_ID,
										"floor=" + mLevel,
										"room="
												+ String.format("%02d",
														mRoom % 100),
										"nickname=" + mNicknameEdit.getText());
								// what 1 from the save request becomes what 4, the success path.
								// Any other code becomes what 5, carrying the DataWrap's error
								// text for the toast.
								dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
									@Override
									public void OnMessageHandler(
											Object sender, Message message) {
										if (message.what == 1) {
											mHandler.sendEmptyMessage(4);
										} else {
											mHandler.sendMessage(mHandler.obtainMessage(5,
													((DataWrap) message.obj).getError()));
										}
									}
								});
								dataWrap.obtain();
							}
						}
					});
			// Hides button3 only when no community came from the server. Because this sits inside
			// the first-inflation block, a later binding does not bring the button back.
			if (mCommunity_ID.equals(""))
				aLayout.findViewById(R.id.button3).setVisibility(View.GONE);
			
			// Broadcasts to the title receiver with unregister=1 and then finishes the hosting
			// activity.
			aLayout.findViewById(R.id.button3).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.TitleCallReceiver");
							intent.putExtra("unregister","1");
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						}
					});
		}
		// Looked up on every call so that each reload draws into the current view. loadImageEnded
		// does the final drawing.
		mImageView = (ImageView) aLayout.findViewById(R.id.imageView2);
		ImageCache imageCache = new ImageCache(mDataWrapContext,
				mDataWrapContext);
		imageCache.setUrl(mImageUrl);
		imageCache.setImageView(mImageView);
		imageCache.setLoadImageListener(this);
		imageCache.load();
		// Only a bound response has names to show. Otherwise the picker text keeps its layout
		// defaults.
		if (nodes.getTreeNode("response.binded").equals("1")) {
			mCommunityText.setText(nodes.getTreeNode("response.community.community_name"));
			mBuildingText.setText(nodes.getTreeNode("response.building.name"));
			mUnitText.setText(nodes.getTreeNode("response.unit.name"));
			mLevelText.setText(nodes.getTreeNode("response.floor")+"层");
			mRoomText.setText(nodes.getTreeNode("response.room")+"室");
		}
		// Runs on every doView, so cached and then fresh data each overwrite whatever the user has
		// typed into these two fields.
		mNicknameEdit.setText(nodes.getTreeNode("response.customerinfo.name"));
		mPhoneEdit.setText(nodes.getTreeNode("response.customerinfo.tel"));
	}

	/**
	 * Requests "/AppApi/bindmyinfo" again, and its response.communitylist becomes the community
	 * picker through what 1.
	 */
	private void doClick1() {
		int widthMax = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4.0);
		mWaitingDialog = new WaitingDialog(getActivity(), R.style.MyDialog,
				widthMax);
		mWaitingDialog.show();
		DataWrap dataWrap = new DataWrap(getActivity(), mDataWrapContext,
				mDataWrapContext, "/AppApi/bindmyinfo");
		dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
			@Override
			public void OnMessageHandler(Object sender, Message message) {
				doOnMessage(message);
			}
		});
		dataWrap.obtain();
	}

	/**
	 * A building list needs a chosen community, whose ID is sent as id=. The reply becomes what 2.
	 */
	private void doClick2() {
		if (mCommunity_ID.equals(""))
			Toast.makeText(getActivity(), "请选择小区", Toast.LENGTH_SHORT)
					.show();
		else {
			int widthMax = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4.0);
			mWaitingDialog = new WaitingDialog(this.getActivity(),
					R.style.MyDialog, widthMax);
			mWaitingDialog.show();
			DataWrap dataWrap = new DataWrap(getActivity(), mDataWrapContext,
					mDataWrapContext, "/AppApi/getBuildingListByCommunityid",
					"id=" + mCommunity_ID);
			dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
				@Override
				public void OnMessageHandler(Object sender, Message message) {
					doOnMessage(message);
				}
			});
			dataWrap.obtain();
		}
	}

	/**
	 * A unit list needs a chosen building. The reply becomes what 3, which also carries each
	 * unit's floor and room counts.
	 */
	private void doClick3() {
		if (mBuilding_ID.equals(""))
			Toast.makeText(getActivity(), "请选择栋数", Toast.LENGTH_SHORT)
					.show();
		else {
			int widthMax = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4.0);
			mWaitingDialog = new WaitingDialog(this.getActivity(),
					R.style.MyDialog, widthMax);
			mWaitingDialog.show();
			DataWrap dataWrap = new DataWrap(getActivity(), mDataWrapContext,
					mDataWrapContext, "/AppApi/getUnitListByBuildingid", "id="
							+ mBuilding_ID);
			dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
				@Override
				public void OnMessageHandler(Object sender, Message message) {
					doOnMessage(message);
				}
			});
			dataWrap.obtain();
		}
	}

	/**
	 * Builds the labels 1层…N层 from mLevelNum; with 3 floors, picking the third item sets mLevel to
	 * 3 (which + 1).
	 */
	private void doClick4() {
		if (mUnit_ID.equals("") || mLevelNum==0)
			Toast.makeText(getActivity(), "请选择单元", Toast.LENGTH_SHORT)
					.show();
		else {
			final String[] levelNames = new String[mLevelNum];
			for (int i = 0; i < mLevelNum; i++)
				levelNames[i] = String.valueOf(i + 1) + "层";
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择楼层");
			builder.setItems(levelNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mLevelText.setText(levelNames[which]);
					mLevel = which+1;
				}
			});
			builder.show();
		}

	}

	/**
	 * Room numbers are mLevel*100 + i + 1. With floor 5 and mRoomNum 4, the list is 501 to 504,
	 * and mRoom stores the same number.
	 */
	private void doClick5() {
		if (mLevel == -1)
			Toast.makeText(getActivity(), "请选择楼层", Toast.LENGTH_SHORT)
					.show();
		else {
			final String[] roomNames = new String[mRoomNum];
			for (int i = 0; i < mRoomNum; i++)
				roomNames[i] = String.valueOf(mLevel * 100 + i + 1) + "室";
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择放间号");
			builder.setItems(roomNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRoomText.setText(roomNames[which]);
					mRoom = mLevel * 100 + which + 1;
				}
			});
			builder.show();
		}

	}

	/**
	 * Cached and fresh data both go to doView, so the form can appear from cache first and then be
	 * refreshed.
	 */
	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
		doView(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		doView(aLayout, aData);
	}

	/**
	 * Adds nothing to the base class's failure handling.
	 */
	@Override
	protected void onFailed(RelativeLayout aLayout, String aMessage,
			DataWrap aData) {
		super.onFailed(aLayout, aMessage, aData);
	}

	/**
	 * Rounds the loaded bitmap's corners with radius 10, removes the view's padding and clears the
	 * parent's background so that the rounded image shows on its own.
	 */
	@Override
	public void loadImageEnded(Object param) {
		ImageCache imageCache = (ImageCache) param;
		Bitmap image = imageCache.getBitmap();
		image = BitmapUtils.toRoundCorner(image, 10);
		ImageView imageView = imageCache.getImageView();
		imageView.setPadding(0, 0, 0, 0);
		imageView.setImageBitmap(image);
		((View) imageView.getParent()).setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Every code first closes any open waiting dialog. The codes are 0 for a failed request, 1 to
	 * 3 for the community, building and unit lists, 4 for a saved binding, 5 for a server error
	 * text and 6 for a sent SMS.
	 */
	private void doMessageHandler(Message message) {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			mWaitingDialog = null;
		}
		if (message.what == 0)
			Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT)
					.show();
		else if (message.what == 1) {
			// Lower selections are cleared as soon as a new community list arrives, before the
			// user picks from it, so a stale building or unit is never sent with a new community.
			mBuilding_ID = "";
			mUnit_ID = "";
			mLevel = -1;
			mRoom = -1;
			// message.obj is the list subtree from doOnMessage. Each child supplies a display name
			// and an id, which are kept in parallel arrays indexed by the dialog position.
			TreeNode node = (TreeNode) message.obj;
			int length = node.getSubNodes().size();
			final String[] itemNames = new String[length];
			final String[] itemValues = new String[length];
			for (int i = 0; i < length; i++) {
				TreeNode item = node.getSubNodes().getTreeNode(i);
				itemNames[i] = item.getSubNodes().getTreeNode("community_name");
				itemValues[i] = item.getSubNodes().getTreeNode("id");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择小区");
			builder.setItems(itemNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCommunityText.setText(itemNames[which]);
					mCommunity_ID = itemValues[which];
				}
			});
			builder.show();
		} else if (message.what == 2) {
			// A new building list clears only the unit, floor and room and keeps the chosen
			// community.
			mUnit_ID = "";
			mLevel = -1;
			mRoom = -1;
			TreeNode node = (TreeNode) message.obj;
			int length = node.getSubNodes().size();
			final String[] itemNames = new String[length];
			final String[] itemValues = new String[length];
			for (int i = 0; i < length; i++) {
				TreeNode item = node.getSubNodes().getTreeNode(i);
				itemNames[i] = item.getSubNodes().getTreeNode("name");
				itemValues[i] = item.getSubNodes().getTreeNode("id");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择栋");
			builder.setItems(itemNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mBuildingText.setText(itemNames[which]);
					mBuilding_ID = itemValues[which];
				}
			});
			builder.show();

		} else if (message.what == 3) {
			// The unit list clears floor and room. The chosen unit's level_num and room_num set
			// the sizes of the floor and room pickers.
			mLevel = -1;
			mRoom = -1;
			TreeNode node = (TreeNode) message.obj;
			int length = node.getSubNodes().size();
			final String[] itemNames = new String[length];
			final String[] itemValues = new String[length];
			final String[] itemValues1 = new String[length];
			final String[] itemValues2 = new String[length];
			for (int i = 0; i < length; i++) {
				TreeNode item = node.getSubNodes().getTreeNode(i);
				itemNames[i] = item.getSubNodes().getTreeNode("name");
				itemValues[i] = item.getSubNodes().getTreeNode("id");
				itemValues1[i] = item.getSubNodes().getTreeNode("level_num");
				itemValues2[i] = item.getSubNodes().getTreeNode("room_num");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择单元");
			builder.setItems(itemNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mUnitText.setText(itemNames[which]);
					// The counts arrive as strings and are parsed only when an item is picked.
					mLevelNum = Integer.parseInt(itemValues1[which]);
					mRoomNum = Integer.parseInt(itemValues2[which]);
					mUnit_ID = itemValues[which];
				}
			});
			builder.show();

		} else if (message.what == 4) {
			Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction("android.intent.action.CallReceiver");
			getActivity().sendBroadcast(intent);
			Intent intent1 = new Intent();
			intent1.setAction("android.intent.action.TitleCallReceiver");
			intent1.putExtra("title", mCommunityText.getText().toString());
			getActivity().sendBroadcast(intent1);
			if ("1".equals(mStarted)){
				Intent intent2 = new Intent(getActivity(),MainActivity.class);
				getActivity().startActivity(intent2);
				getActivity().finish();
				
			}
		} else if (message.what == 5) {
			// the server's reason, such as a wrong code
			Toast.makeText(getActivity(), (String) message.obj, Toast.LENGTH_SHORT).show();
		} else if (message.what == 6) {
			Toast.makeText(getActivity(), "发送消息成功，验证码会以短信方式发到您的手机上。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs from the DataWrap listeners and converts a success (what 1) into a what code by
	 * comparing the command type with each request path. Any non-success becomes what 0, including
	 * a failed SMS request.
	 */
	private void doOnMessage(Message message) {
		DataWrap dw = (DataWrap) message.obj;
		if (message.what == 1) {
			if (dw.getCommandType().equals("/AppApi/bindmyinfo")) {
				Message messageToHandle = new Message();
				messageToHandle.what = 1;
				// returnTreeNode yields the list subtree itself, and doMessageHandler iterates
				// over its sub nodes.
				messageToHandle.obj = dw.getDataNodes().returnTreeNode(
						"response.communitylist");
				mHandler.sendMessage(messageToHandle);
			} else if (dw.getCommandType().equals(
					"/AppApi/getBuildingListByCommunityid")) {
				Message messageToHandle = new Message();
				messageToHandle.what = 2;
				messageToHandle.obj = dw.getDataNodes().returnTreeNode(
						"response.buildinglist");
				mHandler.sendMessage(messageToHandle);
			} else if (dw.getCommandType().equals(
					"/AppApi/getUnitListByBuildingid")) {
				Message messageToHandle = new Message();
				messageToHandle.what = 3;
				messageToHandle.obj = dw.getDataNodes().returnTreeNode(
						"response.unitlist");
				mHandler.sendMessage(messageToHandle);
			} else if (dw.getCommandType().equals("/AppApi/sendVerifySMS")) {
				mHandler.sendEmptyMessage(6);
			}
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}
}
