/*
 * Presents a full-width search panel at the top of the screen with a keyword field, a results
 * grid, an empty-results view and a bottom order bar. The search button hands the non-empty
 * keyword to the registered listener through the button's tag; the host supplies the grid adapter
 * and switches between results and the empty view with hasData and noData. Every method other than
 * the constructor, getContentView and the listener setters looks up views in the created dialog,
 * so they are used after onCreate has run.
 */
package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.pelralor.R;

public class SearchDialog extends Dialog {
	private View mView;
	private EditText mSearchEditText;
	private View.OnClickListener mSearchListener;
	private View.OnClickListener mBuyListener;
	/**
	 * Inflating here lets getContentView return the layout before the dialog is shown.
	 */
	public SearchDialog(Context context) {
		super(context);
		mView = View.inflate(context, R.layout.component_search2, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mView);
		
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setBackgroundDrawableResource(R.color.color9);
        window.setGravity(Gravity.TOP);
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        
        mSearchEditText = (EditText)findViewById(R.id.search_edittext);
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored, so the search listener never receives an empty keyword.
				String txt = mSearchEditText.getText().toString();
				if( txt == null || "".equals(txt) )
					return;
				// The keyword travels to the listener as the tag of the clicked button.
				v.setTag(txt);

				if(mSearchListener!=null){
					mSearchListener.onClick(v);
				}
			}
		});
        
        //点击返回按钮
        findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        View v = findViewById(R.id.order_bottom_bar);
        v.findViewById(R.id.order_selected).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mBuyListener != null ) {
					mBuyListener.onClick(v);
				}
			}
		});
        
        // The empty-results view is given its text once, here; noData only makes it visible.
        TextView textViewNo = (TextView)findViewById(R.id.search_no_data).findViewById(R.id.textView_no_data_desc);
        textViewNo.setText("暂无结果");
	}
	
	public View getContentView() {
		return mView;
	}
	
	/**
	 * Clears the keyword field; despite its name it takes no keyword.
	 */
	public void setKeyword(){
		mSearchEditText.setText("");
	}
	
	/**
	 * Same bottom-bar update as in the product dialog: a count of 0 hides the count label, and a
	 * null info string keeps the current text.
	 */
	public void setInfo(int num,float price,String str) {
    	View v = findViewById(R.id.order_bottom_bar);
    	TextView text_num = (TextView)v.findViewById(R.id.order_bottom_num);
    	TextView text_price = (TextView)v.findViewById(R.id.order_bottom_price);
    	TextView text_info = (TextView)v.findViewById(R.id.order_bottom_info);
    	text_num.setText(""+num);
    	if( num == 0 ) {
    		text_num.setVisibility(View.INVISIBLE);
    	} else {
    		text_num.setVisibility(View.VISIBLE);
    	}
    	text_price.setText("￥" + price );
    	if( str != null ) {
    		text_info.setText(str);
    	}
    }
	
	/**
	 * Installs the host's adapter and item-click handler on the results grid.
	 */
	public void setGridView(BaseAdapter adapter,AdapterView.OnItemClickListener listener){
		GridView gridview = (GridView)findViewById(R.id.search_girdview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(listener);
	}
	
	/**
	 * Hides the grid while keeping its space, then shows the empty-results view.
	 */
	public void noData(){
		findViewById(R.id.search_girdview).setVisibility(View.INVISIBLE);
		findViewById(R.id.search_no_data).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses noData, and removes the empty view from the layout entirely instead of just hiding
	 * it.
	 */
	public void hasData(){
		findViewById(R.id.search_girdview).setVisibility(View.VISIBLE);
		findViewById(R.id.search_no_data).setVisibility(View.GONE);
	}
	
	public void setListener(View.OnClickListener listener) {
		mSearchListener = listener;
	}
	
	public void setBuyListener(View.OnClickListener listener) {
		mBuyListener = listener;
	}
	
	/**
	 * Unlike the other setters, the listener is attached to the view directly instead of being
	 * stored, so this must be called after onCreate has set the content.
	 */
	public void setShoppingListener(View.OnClickListener listener) {
		View v = findViewById(R.id.order_bottom_bar);
		v.findViewById(R.id.imageView_shopping).setOnClickListener(listener);
	}
}
