/*
 * Shows one shop's detail page: name, picture, address, opening hours and an HTML description.
 * onLoading inflates the layout, reads the type and id arguments and starts the request. Success
 * fills the views in view(); failure shows a reload button that builds and sends the same request
 * again. The type argument chooses both the endpoint and the description node.
 */
package cn.com.pelralor.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.pelralor.R;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNodes;

public class ShopFragment extends DataWrapFragment{
	private String mID;
	private String mType;
	private DataWrap mDataWrap ;
	
	/**
	 * A type of "service" selects the service-shop detail command; any other value, null included,
	 * selects the plain shop detail. Both pass the shop id.
	 */
	private DataWrap createDataWrap(){
		if ("service".equals(mType))
			return new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext,
					"/Capi/ServiceshopDetail","id="+mID);
		return new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext,
				"/Capi/shopDetail","id="+mID);
	}
	@Override
	protected void onLoading(RelativeLayout layout) {
		View.inflate(layout.getContext(),
				R.layout.fragment_shop,
				layout);
		// type and id are set here, so createDataWrap gives a usable request only after onLoading
		// has run.
		mType = getArguments().getString("type");
		mID = getArguments().getString("id");
		mDataWrap = createDataWrap();
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	private void view(DataWrap data){
		TreeNodes nodes = data.getDataNodes();
		final TextView text_name = (TextView)mLayout.findViewById(R.id.shop_name);
		text_name.setText(nodes.getTreeNode("response.shop.name"));
		
		final ImageView image_pic = (ImageView)mLayout.findViewById(R.id.shop_pic);
		final ImageCache imagecache = new ImageCache(mDataWrapContext, mDataWrapContext);
		imagecache.setUrl(nodes.getTreeNode("response.shop.pic_url"));
		imagecache.setImageView(image_pic);
		imagecache.load();
		
		final TextView text_address = (TextView)mLayout.findViewById(R.id.shop_address);
		text_address.setText(nodes.getTreeNode("response.shop.address"));
		
		final TextView text_worktime = (TextView)mLayout.findViewById(R.id.shop_worktime);
		String worktime = nodes.getTreeNode("response.shop.worktime");
		// With no opening hours, both the text and its separator line are hidden.
		if (worktime == null || "".equals(worktime)){
			text_worktime.setVisibility(View.GONE);
			mLayout.findViewById(R.id.shop_line2).setVisibility(View.GONE);
		}else{
			text_worktime.setText("营业时间  " + worktime);
		}
		
		String keyDesc = null;
		// The description node matches the endpoint chosen in createDataWrap.
		if ("service".equals(mType)){
			keyDesc = "response.shop.description";
		}else{
			keyDesc = "response.shop.info";
		}
		
		final WebView  webview =(WebView)mLayout.findViewById(R.id.shop_desc);  
		webview.getSettings().setDefaultTextEncodingName("UTF-8");  
		// The charset is given in the MIME type so the WebView decodes the HTML as UTF-8.
		webview.loadData(nodes.getTreeNode(keyDesc), "text/html; charset=UTF-8", null);//这种写法可以正确解码  
		// Once filled, the spinner and reload panel give way to the content.
		mLayout.findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		mLayout.findViewById(R.id.layout_reload).setVisibility(View.GONE);
		mLayout.findViewById(R.id.content).setVisibility(View.VISIBLE);
	}
	@Override
	protected void onDataOk(RelativeLayout layout, DataWrap data) {
		super.onDataOk(layout, data);
		view(data);
	}
	@Override
	protected void onFailed(RelativeLayout layout, String errorMessage,
			DataWrap data) {
		super.onFailed(layout, errorMessage, data);
		View view_reload = layout.findViewById(R.id.layout_reload);
		View btn_reload = view_reload.findViewById(R.id.btn_reload);
		// Each retry builds a new wrapper from the stored type and id and listens on the fragment
		// again.
		btn_reload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mLayout.findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
				mLayout.findViewById(R.id.layout_reload).setVisibility(View.GONE);
				mDataWrap = createDataWrap();
				mDataWrap.setOnMessageHandlerListener(ShopFragment.this);
				mDataWrap.obtain();	
			}			
		});
		view_reload.setVisibility(View.VISIBLE);
		layout.findViewById(R.id.layout_no_data).setVisibility(View.GONE);
		layout.findViewById(R.id.loadinglayout).setVisibility(View.GONE);
	}
}
