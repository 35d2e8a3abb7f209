/*
 * Shows one product from a TreeNode as a full-width dialog pinned to the top of the screen, with a
 * zoomable picture, prices, sales count, selectable styles, a quantity control, an HTML
 * description and a bottom order bar. onCreate reads the node's sub-nodes once and binds every
 * view, so setSaleStatus, setInfo and runAnim only work after the dialog has been created. Taps on
 * plus, minus, buy, shopping and share are forwarded to listeners that the host registers, and the
 * plus and minus views carry the selected style in their tag. runAnim flies a marker from the plus
 * button to the bottom count on an overlay added to the window's decor view.
 */
package cn.com.pelralor.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.pelralor.R;
import cn.com.pelralor.ui.component.FlowLayout;
import cn.com.pelralor.ui.component.ImgScrollView;
import cn.com.pelralor.ui.component.ScaleImageView;

import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;

public class ProductDetailDialog extends Dialog {
	private View mView;
	private TreeNode mDataNode;
	
	private TextView mTextView_num;
	private ImageView mBtnPlus;
	private ImageView mBtnMinus;
	private View.OnClickListener mChangeNumListener;
	private View.OnClickListener mShoppingListener;
	private View.OnClickListener mShareListener;
	
	private View.OnClickListener mBuyListener;
	private LinearLayout mAnimLayout;
	
	/**
	 * Stays null when the node has no "style" children; otherwise entry i describes the FlowLayout
	 * child whose tag is i.
	 */
	private ArrayList<Style> styles;
	/**
	 * Index of the highlighted style, starting at 0 because onCreate preselects the first style
	 * view.
	 */
	private int styleSelected = 0;
	
	private DataWrapContext mDataWrapContext;
	/**
	 * Only the content view is inflated here, so getContentView works before show; the counts,
	 * price and info are kept for onCreate to pass to setSaleStatus and setInfo.
	 */
	public ProductDetailDialog(Context context, TreeNode node, int selectNum,
			int num, float price,String info,DataWrapContext aDataWrapContext) {
		super(context);
		mDataNode = node;
		this.selectNum = selectNum;
		this.num = num;
		this.price = price;
		this.info = info;
		mDataWrapContext = aDataWrapContext;
		mView = View.inflate(context, R.layout.component_prodetail, null);
	}
	
	private int selectNum;
	private int num;
	private float price;
	private String info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the platform rejects
		// the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mView);
		
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Match-parent width and wrap-content height, together with TOP gravity below, make the
        // dialog a full-width panel along the top edge rather than a centred box.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setBackgroundDrawableResource(R.color.color9);
        window.setGravity(Gravity.TOP);
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        
        //点击返回按钮
        findViewById(R.id.prodetail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        final ScaleImageView imageview = (ScaleImageView)findViewById(R.id.prodetail_pic);
		final ImgScrollView scrollview = (ImgScrollView)findViewById(R.id.prodetail_scrollView);
		scrollview.setImageView(imageview);
		
        //商品图片
        ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
        imageCache.setComputeImage(true);
        imageCache.setErrorImageResource(R.drawable.wwj1);
        imageCache.setUrl(mDataNode.getSubNodes().getTreeNode("pic_url"));
        imageCache.setImageView(imageview);
        imageCache.setLoadImageListener(new ILoadImageListener() {
			@Override
			public void loadImageEnded(Object sender) {
				// Waits for the next layout pass after the image arrives, so the scroll view is
				// sized from the image view's final width and height rather than its pre-load
				// size.
				scrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
							// The listener removes itself on its first callback, so each load
							// resizes the scroll view once instead of on every later layout.
							scrollview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							scrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						scrollview.setSize(imageview.getWidth(), imageview.getHeight());
					}
				});
			}
		});
        imageCache.load();
        
        //商品标题
        TextView text_title = (TextView)findViewById(R.id.prodetail_title);
        text_title.setText(mDataNode.getSubNodes().getTreeNode("name"));
        
        //商品促销价格
        TextView text_price = (TextView)findViewById(R.id.prodetail_price);
        text_price.setText("￥" + mDataNode.getSubNodes().getTreeNode("price"));
        
        //商品原价
        TextView text_original = (TextView)findViewById(R.id.prodetail_oriprice);
        text_original.getPaint().setAntiAlias(true);
        // setFlags replaces the whole flag set, which is why anti-aliasing is passed again
        // together with the strike-through.
        text_original.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        String oprice = mDataNode.getSubNodes().getTreeNode("original_price");
        // Empty or zero-like strings hide the struck-out price; for example "0.00" leaves the view
        // blank while "12.50" shows "￥12.50".
        if( "".equals(oprice) || "0".equals(oprice) || "0.00".equals(oprice) || "0.0".equals(oprice) ) {
        	text_original.setText("");
        } else {
        	text_original.setText("￥" + oprice);
        }
        
        TextView text_sum = (TextView)findViewById(R.id.prodetail_sale_sum);
        String sum = mDataNode.getSubNodes().getTreeNode("sale_sum"); 
        // A sales count of "0" or "" leaves the label empty; "35" becomes "已售35件".
        if("0".equals(sum) || "".equals(sum) ) {
        	text_sum.setText("");
        } else {
        	text_sum.setText("已售" + sum + "件");
        }
        
        //商品款式
        TreeNode nodeStyle = mDataNode.getSubNodes().returnTreeNode("style");
        if( nodeStyle != null && nodeStyle.getSubNodes().size() > 0 ) {
        	styles = new ArrayList<Style>();
        	final FlowLayout fl = (FlowLayout)findViewById(R.id.prodetail_style_layout);
        	// Converts 10 dp to pixels for the current screen, e.g. 20 px at a density of 2, and
        	// uses it for both gaps between style chips.
        	int space = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
    		fl.setHorizontalSpacing(space);
    		fl.setVerticalSpacing(space);
        	for( int i = 0; i < nodeStyle.getSubNodes().size(); i++ ) {
        		TreeNode style = nodeStyle.getSubNodes().getTreeNode(i);
        		Style s = new Style();
        		s.id = style.getSubNodes().getTreeNode("id");
        		s.price = style.getSubNodes().getTreeNode("price");
        		s.name = style.getSubNodes().getTreeNode("name");
        		styles.add(s);
        		
        		View view = View.inflate(getContext(), R.layout.component_service_type_item, null);
        		fl.addView(view);
        		
        		// The tag holds the chip's position so the shared click handler can look up the
        		// matching entry in styles.
        		view.setTag(i);
        		view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = Integer.parseInt(v.getTag().toString());
						// Tapping the chip that is already selected does nothing; otherwise the
						// old chip is unselected, the price label switches to the tapped style's
						// price and styleSelected follows it.
						if(  index != styleSelected ) {
							fl.getChildAt(styleSelected).setSelected(false);
							v.setSelected(true);
							TextView textview = (TextView)findViewById(R.id.prodetail_price);
							textview.setText( "￥" + styles.get(index).price );
							styleSelected = index;
						}
					}
				});
        		
        		TextView textType = (TextView) view;
                textType.setText(style.getSubNodes().getTreeNode("name"));
                // The first style starts selected and its price replaces the product price shown
                // above, which keeps the label in step with styleSelected being 0.
                if( i == 0 ) {
                	TextView textview = (TextView)findViewById(R.id.prodetail_price);
					textview.setText( "￥" + styles.get(0).price );
					view.setSelected(true);
                }
        	}
        	
    		findViewById(R.id.prodetail_layout_style).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.prodetail_layout_style).setVisibility(View.GONE);
        }
        
        //数量选择
        mTextView_num = (TextView)findViewById(R.id.prodetail_buycount);
        mBtnPlus = (ImageView)findViewById(R.id.prodetail_plus);
        mBtnMinus = (ImageView)findViewById(R.id.prodetail_minus);
        // Needs the three quantity views found just above, since it changes the minus button's
        // visibility and the plus button's image.
        setSaleStatus(selectNum);
        
        mBtnPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChangeNumListener != null) {
					if( styles != null ) {
						// Before forwarding, the tag is set to id:price:name of the selected
						// style, e.g. "7:19.9:Red", so the listener knows which style to change;
						// without styles the tag is left as it was.
						v.setTag(styles.get(styleSelected).id + ":" + styles.get(styleSelected).price + ":" + styles.get(styleSelected).name);
					}
					mChangeNumListener.onClick(v);
				}
			}
		});
        mBtnMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChangeNumListener != null) {
					if( styles != null ) {
						v.setTag(styles.get(styleSelected).id + ":" + styles.get(styleSelected).price + ":" + styles.get(styleSelected).name);
					}
					mChangeNumListener.onClick(v);
				}
			}
		});
        
        //图文详情
        WebView webview = (WebView)findViewById(R.id.prodetail_desc);
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setLoadWithOverviewMode(true);
        // The description is loaded as inline HTML with an explicit UTF-8 charset so non-ASCII
        // text is decoded correctly, and as raw text so '%' and '#' in it are kept as they are.
        webview.loadDataWithBaseURL(null, mDataNode.getSubNodes().getTreeNode("description"), "text/html", "UTF-8", null);
        
        //底部
        setInfo(num,price,info);
        View v = findViewById(R.id.prodetail_bottom_bar);
        v.findViewById(R.id.order_selected).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners are read at click time, so a setter called before or after onCreate
				// takes effect, and a null listener just ignores the tap.
				if( mBuyListener != null ) {
					mBuyListener.onClick(v);
				}
			}
		});
        v.findViewById(R.id.imageView_shopping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mShoppingListener != null )
					mShoppingListener.onClick( v );
			}
		});
        
        findViewById(R.id.prodetail_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mShareListener != null )
					mShareListener.onClick( v );
			}
		});
	}
	
	/**
	 * Returns the view inflated in the constructor, which becomes the dialog's content once
	 * onCreate runs.
	 */
	public View getContentView() {
		return mView;
	}
	
	/**
	 * Writes the item count, price and info text into the bottom bar; a count of 0 hides the count
	 * label but keeps its space, and a null info string leaves the previous text in place.
	 */
	public void setInfo(int num,float price,String str) {
    	View v = findViewById(R.id.prodetail_bottom_bar);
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
     * Starts the marker at the plus button's window position, so it relies on onCreate having
     * found mBtnPlus.
     */
    public void runAnim() { //运行动画
    	View v = findViewById(R.id.prodetail_bottom_bar);
    	TextView text_num = (TextView)v.findViewById(R.id.order_bottom_num);
    	int[] start_location = new int[2];// 一个整型数组，用来存储按钮在窗口中的X、Y坐标  
        mBtnPlus.getLocationInWindow(start_location);// 获取加号按钮在窗口中的X、Y坐标（这也是动画开始的坐标）  
        
        setAnim(start_location, text_num);
    }
	
    /**
     * With 0 selected the minus button is hidden (its space kept) and plus uses the plus_n2 image;
     * any other count shows minus and uses plus_n1, and the number label always shows the count.
     */
    public void setSaleStatus(int num) { //传入已选数量
    	if( num == 0 ) {
    		mBtnMinus.setVisibility(View.INVISIBLE);
    		mBtnPlus.setImageResource(R.drawable.plus_n2);
    	} else {
    		mBtnMinus.setVisibility(View.VISIBLE);
    		mBtnPlus.setImageResource(R.drawable.plus_n1);
        }
    	mTextView_num.setText(""+num);
    }
    
    public void setChangeNumListener(View.OnClickListener listener) {
    	mChangeNumListener = listener;
    }
	
	public void setBuyListener(View.OnClickListener listener) {
		mBuyListener = listener;
	}
	
	public void setShoppingListener(View.OnClickListener listener) {
		mShoppingListener = listener;
	}
	
	public void setShareListener(View.OnClickListener listener) {
		mShareListener = listener;
	}
	
	/**
	 * Adds a transparent overlay across the whole decor view only on the first run; later
	 * animations reuse it.
	 */
	private void createAnimLayout() {  
        if (mAnimLayout == null) {  
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            mAnimLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);  
            mAnimLayout.setLayoutParams(lp);  
            mAnimLayout.setId(Integer.MAX_VALUE);  
            mAnimLayout.setBackgroundResource(android.R.color.transparent);

            rootView.addView(mAnimLayout);  
        }  
    }  
	
	// 用来动态添加一个View  
    private View addViewToAnimLayout(View view, int[] location) {  
        int x = location[0];  
        int y = location[1]; 
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        lp.leftMargin = x;  
        lp.topMargin = y;  
        view.setLayoutParams(lp);
        
        return view;  
    }  
    
    /**
     * Each call inflates a new marker on the overlay at start_location, then moves it by the
     * distance to end_view.
     */
    private void setAnim(int[] start_location,View end_view) {  
        createAnimLayout();  // 创建一个LinearLayout来做动画的显示层
        View buyView = View.inflate(getContext(), R.layout.component_shopping_point, null);
        mAnimLayout.addView(buyView);
        final View view = addViewToAnimLayout(buyView, start_location);
        
        int[] end_location = new int[2];// 这是用来存储动画结束位置的X、Y坐标 
        end_view.getLocationInWindow(end_location);
        // Offsets are relative to the start point: with plus at (600, 400) and the count at (80,
        // 1200), the marker moves by -520 across and 800 down.
        int endX = end_location[0] - start_location[0];// 动画位移的X坐标  
        int endY = end_location[1] - start_location[1];// 动画位移的y坐标
        
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);  
        translateAnimationX.setInterpolator(new LinearInterpolator());  
        translateAnimationX.setRepeatCount(0);// 动画重复执行的次数  
        translateAnimationX.setFillAfter(true);  

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);  
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);// 动画重复执行的次数  
        translateAnimationX.setFillAfter(true);  

        // With shared interpolation off, the horizontal move stays linear while the vertical move
        // accelerates, so the marker follows a curve that drops faster near the end.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);  
        set.addAnimation(translateAnimationY);  
        set.addAnimation(translateAnimationX);  
        // The 600 ms duration set on the set is applied to both translations, so they start and
        // finish together.
        set.setDuration(600);// 动画的执行时间  
        view.startAnimation(set);
        // 添加监听器，动画结束后隐藏那个移动的图标  
        set.setAnimationListener(new Animation.AnimationListener() {  
            @Override  
            public void onAnimationStart(Animation animation) {  
                view.setVisibility(View.VISIBLE);  
            }  
  
            @Override  
            public void onAnimationRepeat(Animation animation) {  
            }  
  
            @Override  
            public void onAnimationEnd(Animation animation) {  
                // At the end the marker is hidden and its animation cleared, so it does not stay
                // drawn at the target.
                view.setVisibility(View.GONE);
                view.clearAnimation();
            }  
        });  

    }
    
    /**
     * One style option read from a "style" child node, with every field kept as the raw string
     * from the tree.
     */
    private class Style {
    	public String id;
    	public String name;
    	public String price;
    }
}
