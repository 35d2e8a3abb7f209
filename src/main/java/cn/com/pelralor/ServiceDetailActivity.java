/*
 * Shows one service's details, loaded from the "/Capi/serviceDetail" endpoint, and lets the user
 * pick a time and a server and then place an order. onCreate binds and starts WwjService.
 * onServiceConnected builds a DataWrap request for the "id" extra, and the reply comes back
 * through OnMessageHandler, which calls initView on success or shows a reload panel otherwise.
 * initView fills the views from the response tree and sets click handlers that open selection
 * screens with request codes. onActivityResult writes their results back into the views and
 * mServerID, which the order button then forwards.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.KitkatUtils;

/**
 * Receives the bound service through IConnectedListener and the DataWrap replies through
 * OnMessageHandlerListener, so both callbacks run on this one instance.
 */
public class ServiceDetailActivity extends Activity implements
		DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
	private String mTitle;
	private String mID;
	private String mHtml_Detail;
	/**
	 * The response subtrees are kept in fields so the later click handlers can pass them to the
	 * selection screens; a null mPreorderTimeNode makes the time picker button do nothing.
	 */
	private TreeNode mPreorderTimeNode;
	private TreeNode mServerNode;
	/**
	 * Stays null until ServerActivity returns result code 1, and is passed unchanged as
	 * "server_id" when ordering.
	 */
	private String mServerID;
	private String mName;

	private WwjService mService;
	private DataWrap mDataWrap;
	private DataServiceConnection mConnection;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int TO_SELECT_ADDRESS = 0;
	private final int TO_SELECT_SERVER = 1;
	private final int TO_SELECT_PRETIME = 2;
	private final int TO_PAY = 3;
	private TextView mTextView_address;
	private TextView mTextView_tel;
	private TextView mTextView_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail);

		// The connection calls back onServiceConnected once the bind completes, which is where the
		// data request starts.
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		// Binding delivers the service instance, and starting it keeps the service running after
		// this activity unbinds in onDestroy.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		// Read before the service connects because onServiceConnected and the order and comment
		// screens all need it.
		mID = getIntent().getStringExtra("id");

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initView(final TreeNodes aNodes) {

		// getTreeNode yields a string value at the dotted path, while returnTreeNode yields the
		// subtree itself for passing on through an Intent.
		mHtml_Detail = aNodes.getTreeNode("response.service.detail");
		mPreorderTimeNode = aNodes.returnTreeNode("response.preorder_timelist");
		mServerNode = aNodes.returnTreeNode("response.serverlist");

		mTitle = aNodes.getTreeNode("response.service.title");
		TextView txt_title = (TextView) findViewById(R.id.title);

		txt_title.setText(mTitle + "服务");

		findViewById(R.id.button1).setVisibility(View.VISIBLE);
		findViewById(R.id.button1).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ServiceDetailActivity.this,
								WebActivity.class);
						intent.putExtra("title", "服务说明");
						intent.putExtra("data", mHtml_Detail);
						startActivity(intent);

					}
				});

		findViewById(R.id.to_select_pretime).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPreorderTimeNode != null) {
							Intent intent = new Intent(
									ServiceDetailActivity.this,
									SelectPreTimeActivity.class);
							intent.putExtra("data", mPreorderTimeNode);
							startActivityForResult(intent,
									TO_SELECT_PRETIME);
						}
					}
				});
		findViewById(R.id.to_select_server).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ServiceDetailActivity.this,
								ServerActivity.class);
						intent.putExtra("data", mServerNode);
						startActivityForResult(intent, TO_SELECT_SERVER);
					}
				});

		mTextView_address = (TextView) findViewById(R.id.service_d_edit_address);
		mTextView_tel = (TextView) findViewById(R.id.service_d_edit_tel);
		mTextView_name = (TextView) findViewById(R.id.service_d_edit_name);

		// The server's default address is used unless it is null, the literal text "null" or
		// empty. In that case the locally stored default is used instead, as a comma-separated
		// record: for "A,B,C,D" the name is A, the address C and the tel D, and field B is not
		// shown.
		String default_address = aNodes
				.getTreeNode("response.customer_detault.address");
		if (default_address != null && !"null".equals(default_address)
				&& !"".equals(default_address)) {
			mTextView_address.setText(default_address);
			mTextView_tel.setText(aNodes
					.getTreeNode("response.customer_detault.tel"));
		} else {
			// 读取用户选择的默认地址
			default_address = SharedPreferencesUtil
					.getDefaultAddressInfo(ServiceDetailActivity.this);
			if (default_address != null) {
				String[] addressFields = default_address.split(",");

				mTextView_address.setText(addressFields[2]);
				mTextView_tel.setText(addressFields[3]);
				mTextView_name.setText(addressFields[0]);
			}

		}
		// Runs after both branches, so a server-supplied name replaces a locally stored one unless
		// the server sent the literal text "null".
		mName = aNodes.getTreeNode("response.customer_detault.name");
		if (!"null".equals(mName)) {
			mTextView_name.setText(mName);
		}

        TextView txt_service_detail_title = (TextView) findViewById(R.id.service_detail_title);
		txt_service_detail_title.setText(mTitle);

		TextView txt_service_detail_desc = (TextView) findViewById(R.id.service_detail_desc);
		txt_service_detail_desc.setText(aNodes
				.getTreeNode("response.service.description"));

		TextView txt_service_detail_price = (TextView) findViewById(R.id.service_detail_price);
		txt_service_detail_price.setText("￥"
				+ aNodes.getTreeNode("response.service.price"));

		TextView txt_service_detail_frequency = (TextView) findViewById(R.id.service_detail_frequency);
		// The prefix "服务过" is three characters, so the span starts at 3 and covers just the count.
		// For example, a count of "12" gives "服务过12人" with characters 3 to 5 coloured.
		String count = aNodes.getTreeNode("response.service.frequency");
		String count_text = "服务过" + count + "人";
		SpannableStringBuilder stylez = new SpannableStringBuilder(count_text);
		stylez.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.color12)), 3, 3 + count.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		txt_service_detail_frequency.setText(stylez);

		// The original-price view is struck through and then hidden, so it never appears on this
		// screen.
		TextView txt_service_detail_orgprice = (TextView) findViewById(R.id.service_detail_orgprice);
		txt_service_detail_orgprice.getPaint().setAntiAlias(true);
		txt_service_detail_orgprice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		txt_service_detail_orgprice.setVisibility(View.GONE);

		// 用户评论
		TreeNode node_comment = aNodes.returnTreeNode("response.commentlist");
		// The total count is shown, but at most two comments are filled in inline. The "more" link
		// only stays active when there are three or more.
		TextView txt_comment_count = (TextView) findViewById(R.id.service_detail_comment_count);
		if (node_comment != null) {
			TreeNodes commentNodes = node_comment.getSubNodes();

			txt_comment_count.setText(commentNodes.size() + "");
			
			if(commentNodes.size()>0){
				findViewById(R.id.linearLayout3).setVisibility(View.VISIBLE);
				View service_detail_comment1 = (View) findViewById(R.id.service_detail_comment1);
				View service_detail_comment2 = (View) findViewById(R.id.service_detail_comment2);
	
				TextView item_text = (TextView) service_detail_comment1
						.findViewById(R.id.item_text);// 姓名
				TextView item_text_content = (TextView) service_detail_comment1
						.findViewById(R.id.item_text_content);// 内容
				TextView item_text_create_time = (TextView) service_detail_comment1
						.findViewById(R.id.item_text_create_time);// 日期
				TextView item_text_comment_level = (TextView) service_detail_comment1
						.findViewById(R.id.item_text_comment_level); // 评论等级
	
				TreeNode node1 = commentNodes.getTreeNode(0);
				item_text.setText(node1.getSubNodes().getTreeNode("name"));
				item_text_content.setText(node1.getSubNodes().getTreeNode("content"));
				item_text_create_time.setText(node1.getSubNodes().getTreeNode(
						"create_time"));
				String evaluation = node1.getSubNodes().getTreeNode("evaluation");
				item_text_comment_level.setText(evaluation);
				item_text_comment_level.setVisibility(View.VISIBLE);
				ImageView iv_avatar = (ImageView) service_detail_comment1
						.findViewById(R.id.item_image);
	
				// Uses the service's context, so mService must already be set; it is, because
				// initView runs only after onServiceConnected sent the request.
				ImageCache ic_avatar = new ImageCache(
						mService.getDataWrapContext(), mService
								.getDataWrapContext());
				ic_avatar.setComputeImage(false);
				ic_avatar.setUrl(node1.getSubNodes().getTreeNode("headpic_url"));
				ic_avatar.setImageView(iv_avatar);
				ic_avatar.load();
	
				// Only 好评 gets the first icon and color12, and 中评 gets the medium icon. Any other
				// value, including null, falls to the bad icon.
				if ("好评".equals(evaluation)) {
					item_text_comment_level
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_goog2, 0, 0, 0);
					item_text_comment_level.setTextColor(getResources().getColor(R.color.color12));
				} else if ("中评".equals(evaluation)) {
					item_text_comment_level
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_medium1, 0, 0, 0);
					item_text_comment_level.setTextColor(getResources().getColor(R.color.color13));
				} else {
					item_text_comment_level
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_bad1, 0, 0, 0);
					item_text_comment_level.setTextColor(getResources().getColor(R.color.color13));
				}
				// With exactly one comment, the second slot, the "more" link and its divider are
				// hidden.
				if (commentNodes.size() == 1) {
					service_detail_comment2.setVisibility(View.GONE);
					findViewById(R.id.service_detail_comment_more).setVisibility(
							View.GONE);
					findViewById(R.id.service_detail_comment_line2).setVisibility(
							View.GONE);
				} else {
					TextView item_text_2 = (TextView) service_detail_comment2
							.findViewById(R.id.item_text);// 姓名
					TextView item_text_content_2 = (TextView) service_detail_comment2
							.findViewById(R.id.item_text_content);// 内容
					TextView item_text_create_time_2 = (TextView) service_detail_comment2
							.findViewById(R.id.item_text_create_time);// 日期
					TextView item_text_comment_level_2 = (TextView) service_detail_comment2
							.findViewById(R.id.item_text_comment_level); // 评论等级
	
					TreeNode node2 = commentNodes.getTreeNode(1);
					item_text_2.setText(node2.getSubNodes().getTreeNode("name"));
					item_text_content_2.setText(node2.getSubNodes().getTreeNode(
							"content"));
					item_text_create_time_2.setText(node2.getSubNodes().getTreeNode(
							"create_time"));
	
					String evaluation_2 = node2.getSubNodes().getTreeNode(
							"evaluation");
					item_text_comment_level_2.setText(evaluation_2);
					item_text_comment_level_2.setVisibility(View.VISIBLE);
					ImageView iv_avatar_2 = (ImageView) service_detail_comment2
							.findViewById(R.id.item_image);
	
					ImageCache ic_avatar_2 = new ImageCache(
							mService.getDataWrapContext(), mService
									.getDataWrapContext());
					ic_avatar_2.setComputeImage(false);
					ic_avatar_2.setUrl(node2.getSubNodes().getTreeNode("headpic_url"));
					ic_avatar_2.setImageView(iv_avatar_2);
					ic_avatar_2.load();
					
					if ("好评".equals(evaluation_2)) {
						item_text_comment_level_2
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.comment_goog2, 0, 0, 0);
						item_text_comment_level_2.setTextColor(getResources().getColor(R.color.color12));
					} else if ("中评".equals(evaluation_2)) {
						item_text_comment_level_2
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.comment_medium1, 0, 0, 0);
						item_text_comment_level_2.setTextColor(getResources().getColor(R.color.color13));
					} else {
						item_text_comment_level_2
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.comment_bad1, 0, 0, 0);
						item_text_comment_level_2.setTextColor(getResources().getColor(R.color.color13));
					}
					
					// With exactly two comments only the "more" link and divider are hidden. With
					// more than two, the link opens CommentActivity for this id with type
					// "service".
					if (commentNodes.size() == 2) {
						findViewById(R.id.service_detail_comment_more)
								.setVisibility(View.GONE);
						findViewById(R.id.service_detail_comment_line2)
								.setVisibility(View.GONE);
					} else {
	
						findViewById(R.id.service_detail_comment_more)
								.setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												ServiceDetailActivity.this,
												CommentActivity.class);
										intent.putExtra("title", mTitle); // 展示标题
										intent.putExtra("id", mID); // mId
										intent.putExtra("type", "service"); // 类型
										startActivity(intent);
									}
								});
					}
				}
			}

		}else{
			txt_comment_count.setText("0");
		}

		findViewById(R.id.service_detail_order).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						// A stored status of "logout" sends the user to the login screen with a
						// toast instead of ordering.
						if (SharedPreferencesUtil.getLoginStatus(
								ServiceDetailActivity.this).equals("logout")) {

							Intent intent = new Intent(
									ServiceDetailActivity.this,
									LoginActivity2.class);
							startActivity(intent);

							Toast.makeText(ServiceDetailActivity.this,
									"请先登录，再进行该操作", Toast.LENGTH_SHORT).show();

						} else {
							String address = mTextView_address.getText()
									.toString();
							String tel = mTextView_tel.getText().toString();
							TextView txt_pretime = (TextView) findViewById(R.id.service_detail_pretime);
							String pretime = txt_pretime.getText().toString();

							// Checks run in order: address and tel must be non-empty, then the
							// time label must no longer be the placeholder "请选择预约时间"; each failure
							// shows its own toast.
							if (!"".equals(address) && !"".equals(tel)) {
								if ("请选择预约时间".equals(pretime)) {
									Toast.makeText(ServiceDetailActivity.this,
											"请选择预定时间", Toast.LENGTH_SHORT)
											.show();
								} else {
									TextView txt_remark = (TextView) findViewById(R.id.service_detail_remark);
									String str_remark = txt_remark.getText()
											.toString();

									// Started with TO_PAY so that a result code of 1 from the
									// order screen moves on to the order list in onActivityResult.
									Intent intent = new Intent(
											ServiceDetailActivity.this,
											ServiceOrderActivity.class);
									intent.putExtra("id", mID);
									intent.putExtra("address", address);
									intent.putExtra("tel", tel);
									intent.putExtra("name", mTextView_name
											.getText().toString());

									intent.putExtra("pretime", pretime);
									intent.putExtra("server_id", mServerID);
									intent.putExtra("remark", str_remark);
									startActivityForResult(intent, TO_PAY);
								}

							} else {
								Toast.makeText(ServiceDetailActivity.this,
										"请填写完整信息", Toast.LENGTH_SHORT).show();
							}
						}

					}
				});
		
		TextView txt_service_detail_server = (TextView) findViewById(R.id.service_detail_server);
		// "选择服务人员" is six characters, so the span from 6 colours only the bracketed default note.
		// onActivityResult replaces this label once a server is picked.
		String content = "选择服务人员(默认系统推荐)";
		SpannableStringBuilder sp = new SpannableStringBuilder(content);
		sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color13)),
				6, content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		txt_service_detail_server.setText(sp);
		
		// Swaps the loading layout for the content only after every view has been filled.
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		findViewById(R.id.reload).setVisibility(View.GONE);
		
	}

	@Override
	public void onServiceConnected(Service aService) {
		mService = (WwjService) aService;
		// The request is built here rather than in onCreate because DataWrap needs the service's
		// context, and mID is sent as the query "id=...".
		mDataWrap = new DataWrap(this, mService.getDataWrapContext(),
				mService.getDataWrapContext(), "/Capi/serviceDetail", "id="
						+ mID);
		mDataWrap.setOnMessageHandlerListener(this);
		// The fetch runs asynchronously; its reply arrives in OnMessageHandler.
		mDataWrap.obtain();
	}

	@Override
	protected void onResume() {
		super.onResume();

		KitkatUtils.toggleHideyBar(this);

	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {

		DataWrap datawrap = (DataWrap) msg.obj;
		// Replies for other command types are ignored.
		if (datawrap.getCommandType().equals("/Capi/serviceDetail")) {
			// what == 1 with status "0" fills the screen. What == 1 with any other status changes
			// nothing, and any other what value shows the reload panel.
			if (msg.what == 1) {
				if ("0".equals(datawrap.getStatus())) {
					initView(datawrap.getDataNodes());
				}
			}else{
				//加载失败，请稍候再试！
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				findViewById(R.id.linearLayout1).setVisibility(View.GONE);
				View reload = findViewById(R.id.reload);
				reload.setVisibility(View.VISIBLE);
				// Retrying builds a fresh DataWrap with the same parameters and replaces
				// mDataWrap, so onDestroy closes only the latest request.
				reload.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//重新加载
						findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
						findViewById(R.id.linearLayout1).setVisibility(View.GONE);
						findViewById(R.id.reload).setVisibility(View.GONE);
						
						mDataWrap = new DataWrap(ServiceDetailActivity.this, mService.getDataWrapContext(),
								mService.getDataWrapContext(), "/Capi/serviceDetail", "id="
										+ mID);
						mDataWrap.setOnMessageHandlerListener(ServiceDetailActivity.this);
						mDataWrap.obtain();
					}
				});
				
			}
			
		}
		
	}

	@Override
	protected void onDestroy() {
		// the service may not have connected yet
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		// Pairs with bindService in onCreate; since the service was also started, it keeps running
		// after this unbind.
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch acts only on result code 1, and the address branch does nothing.
		if (requestCode == TO_SELECT_ADDRESS) {

		} else if (requestCode == TO_SELECT_PRETIME) {
			if (resultCode == 1) {
				TextView txt_pretime = (TextView) findViewById(R.id.service_detail_pretime);
				// The picked time replaces the placeholder label, which lets the order button's
				// time check pass.
				txt_pretime.setText(data.getStringExtra("time"));
			}
		} else if (requestCode == TO_SELECT_SERVER) {
			if (resultCode == 1) {
				// Both the server id used for ordering and its display label come from the result
				// extras "id" and "server".
				mServerID = data.getStringExtra("id");
				TextView txt_service_detail_server = (TextView) findViewById(R.id.service_detail_server);
				txt_service_detail_server.setText(data
						.getStringExtra("server"));
			}
		} else if (requestCode == TO_PAY) {
			if (resultCode == 1) {
				// After a successful order, the order list opens with type "service" and this
				// screen finishes, so Back does not return to it.
				Intent intent = new Intent(ServiceDetailActivity.this,
						OrderActivity.class);
				intent.putExtra("type", "service");
				startActivity(intent);
				finish();
			}

		}
	}

}
