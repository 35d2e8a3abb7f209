/*
 * Lays out its children in a horizontal row, sized so that mColsNum columns (XML colsNum, default
 * 1) fill the content width, and pages through them by scrolling its own content. Horizontal drags
 * seen by the gesture detector scroll by half the finger movement and add up in mDis. On finger up
 * the offset snaps to a whole column or back to where it was, using a threshold of one fifth of a
 * column. After play(), a Handler loop advances one column every 5 s and wraps to the first,
 * skipping steps while a finger is down. All scrolling goes through smoothScrollBy and a Scroller
 * drained in computeScroll, and index changes are reported through IStateChange.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.com.pelralor.R;

/**
 * 自定义的横向滑動
 */
public class ColumnLayout  extends LinearLayout{
	/**
	 * Width inside the padding, set in onMeasure; divided by mColsNum it gives the column width
	 * used for snapping and drag limits.
	 */
	private int mContentWidth;
	private int mColsNum = 1; // 默认显示一个
	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	private View.OnClickListener mSingleTapUp;
	/**
	 * Running sum of every delta passed to smoothScrollBy; onSingleTapUp subtracts it to hit-test
	 * children in touch coordinates.
	 */
	private int mScrollX;
	/**
	 * True while a finger is down or a vertical drag was seen; the auto-advance loop skips its
	 * step while it is set.
	 */
	private boolean mDown;
	private int mOldY;
	private IStateChange mStateChange;
	// 抬起时的距离，在滑动的时候记录的距离
	private int mDis; 
	/**
	 * Set by stop() so that a message already being handled does not reschedule the loop.
	 */
	private boolean mStopped;
	
	/**
	 * Auto-advance loop: each message advances one column unless a finger is down, then schedules
	 * the next one in 5000 ms, so the loop keeps itself going until stop().
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(!mStopped){
				if(!mDown){
					showNextCol();	
				}
				mHandler.sendEmptyMessageDelayed(0, 5000);
			}
			return false;
		}
	});
	private int mStartColumnIndex; // 开始显示的item的Index
	
	public ColumnLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// Attributes are read after init(), so the XML colsNum replaces the default of 1.
		TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.ColumnLayout);
		mColsNum = array.getInteger(R.styleable.ColumnLayout_colsNum, 1);
		array.recycle();
	}
	
	public void setStateChange(IStateChange aValue) {
		mStateChange = aValue;
	}
	public void setOnSingleTapUp(View.OnClickListener aValue) {
		mSingleTapUp = aValue;
	}
	public void setColsNum(int aValue) {
		mColsNum = aValue;
	}
	public int getColsNum(){
		return mColsNum;
	}
	
	public ColumnLayout(Context context) {// 初始化的时候调用
		super(context);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		setLongClickable(true);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		
		mGestureDetector = new GestureDetector(context, new CustomGestureListener());
	}

	public void smoothScrollTo(int fx, int fy) {
		int dx = fx - mScroller.getFinalX();
		int dy = fy - mScroller.getFinalY();
		smoothScrollBy(dx, dy);
	}

	public void smoothScrollBy(int dx, int dy) {
		// Starts from the scroller's final position, not its current one, so a call made during an
		// animation chains onto the pending target instead of losing it.
		mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, dy);
		mScrollX += dx;
		invalidate(); // 刷新一下，会重新画一遍，常用来刷新控件的外观，用户交互（如在输入框中输入内容就会自动调invalidate）
		// 这里需要刷新一下动画才能开始(截获事件，然后通过这个方法来重新绘制，调用scrollTo,)
		// 自己时时刻刻的在刷新开始时候和结束后的坐标然后刷新
	}

	/**
	 * Called by a parent to request that a child update its values for mScrollX
	 * and mScrollY if necessary. This will typically be done if the child is
	 * animating a scroll using a Scroller object.
	 * 滚动发生时会调用这个方法，所以这个方法可以保证滚动中线程一直在刷新
	 */
	@Override
	public void computeScroll() {
		// On each frame the content moves to the scroller's interpolated position, and another
		// redraw is posted until computeScrollOffset reports the animation finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll(); //通过这个方法获取动画中的坐标，然后再scrollTo
	}
	
	protected void doOnClick(View aValue){
		if (mSingleTapUp == null)
			return;
		mSingleTapUp.onClick(aValue);
	}
	
	
	public void play(){
		mStopped = false;
		// Any pending message is dropped first, so repeated play() calls keep a single 5 s timer.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	public void stop(){
		mStopped = true;
		mHandler.removeMessages(0);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		// The parent is told not to take over the gesture, so horizontal drags stay with this
		// layout.
		getParent().requestDisallowInterceptTouchEvent(true);
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			mDown = true;
			mOldY = (int) ev.getY();
			// The DOWN is fed to the detector here because children may consume the rest of it,
			// and the detector needs the DOWN to judge later taps and scrolls.
			mGestureDetector.onTouchEvent(ev);
		}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
			int y = (int) ev.getY();
			// Beyond 5 px vertically, the rest of the gesture is intercepted and children stop
			// receiving it; smaller moves clear mDown.
			if(Math.abs(mOldY - y) > 5){ //垂直方向的移交大于5的时候停止电影视图的点击
				mDown = true;
				result = true;
			}
			else
				mDown = false;
		}
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			mDown = false;
			// 点了手指，完成了一次点击事件
			if (mDis == 0) {
				// With no accumulated drag, the UP goes only to the detector, which can report a
				// single tap, and super is skipped.
				result = mGestureDetector.onTouchEvent(event);
				break;
			}
			int dis = Math.abs(mDis); // 滚动距离
			int flag = mDis / dis; // 滚动方向
			int w = mContentWidth / mColsNum; // view的宽度
			int t = dis / w; // 整数，误差
			int d = dis % w;
			// Example: content 1000 with 2 columns gives w = 500. mDis 230 gives t 0 and d 230 >=
			// 100, so i = 1, and the else branch scrolls a further 500 - 230 = 270 and adds 1 to
			// the index. mDis -80 is under 100, so the content scrolls back by +80.
			int i = t + ((d >= w / 5) ? 1 : 0); // 初步的移交，是否应该显示下一个、上一个
			if (dis < w / 5) { // 滚回原位置
				mDis = 0;
				smoothScrollBy(-flag * dis, 0);
			} else { // 滚向下一个、上一个
				int ww = flag * (w * i - dis);
				mDis = 0;
				smoothScrollBy(ww, 0);
				mStartColumnIndex += i * flag;
			}
			// The listener gets the index after snapping, whether or not it changed; the case then
			// falls through so that super also sees the UP.
			if (null != mStateChange)
				mStateChange.onStateChange(this, mStartColumnIndex);
			// 继续交给父类处理
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_CANCEL:
			result = super.onTouchEvent(event);
			break;
		default:
			result = mGestureDetector.onTouchEvent(event);
			break;
		}
		return result;
	}
	
	/**
	 * 显示第一个素材
	 */
	private void showFirstCol(){
		// The old index is kept to work out how far back to scroll.
		int lIndex = mStartColumnIndex;
		mStartColumnIndex = 0;
		View view = getChildAt(mStartColumnIndex);
		MarginLayoutParams p = (MarginLayoutParams)view.getLayoutParams();
		int d = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
		// Rewinds by the former start index in widths, all measured with child 0's width and margins.
		this.smoothScrollBy(-lIndex *d, 0);
		mScroller.extendDuration(1000);
		if(null != mStateChange)
			mStateChange.onStateChange(this, mStartColumnIndex);
	}
	
	public void showNextCol(){
		if(getChildCount() == 0)
			return;
		// Wraps back to the first column once the last column is visible (or all columns are).
		if(mStartColumnIndex + mColsNum >= this.getChildCount()){
			showFirstCol();
		}else{
			// The width plus margins of the first child past the visible window is the distance to
			// scroll.
			View view = getChildAt(mStartColumnIndex + mColsNum);
			MarginLayoutParams p = (MarginLayoutParams)view.getLayoutParams();
			int d = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			this.smoothScrollBy(d, 0);
			// Pins the scroller's target to the running offset, so the next chained scroll starts
			// from mScrollX.
			mScroller.setFinalX(mScrollX);
			// Adds 1000 ms to the animation for a slower page turn.
			mScroller.extendDuration(1000);
			mStartColumnIndex ++;
			if(null != mStateChange)
				mStateChange.onStateChange(this, mStartColumnIndex);
		}
	}
	
	public void showPrevCol(){
		if(mStartColumnIndex != 0){
			// Scrolls back by the width of the last visible child; unlike showNextCol, it does not
			// notify mStateChange.
			View view = getChildAt(mStartColumnIndex + mColsNum - 1);
			MarginLayoutParams p = (MarginLayoutParams)view.getLayoutParams();
			int d = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			this.smoothScrollBy(-d, 0);
			mStartColumnIndex --; 
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mContentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int count = getChildCount();
		if (count == 0)
			return;
		int num = Math.min(mColsNum, count);
		int margin = 0;
		for (int i = 0; i < num; ++i) {
			View view = getChildAt(i);
			MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
			margin += layoutParams.leftMargin + layoutParams.rightMargin;
		}
		// The margins of the visible children are subtracted, then split among the visible count,
		// capped at the child count. Content 1000, four children with 10 px side margins, 2 columns:
		// (1000 - 40) / 2 = 480.
		int w = (mContentWidth - margin) / num;
		// Every child, not only the visible ones, is remeasured to the exact column width w and
		// keeps its height from the first pass; adding EXACTLY to w builds an exact-mode spec.
		for (int i = 0; i < count; ++i) {
			View view = getChildAt(i);
			int h = view.getMeasuredHeight();
			int ww = MeasureSpec.EXACTLY + w;
			int hh = MeasureSpec.EXACTLY + h;
			view.measure(ww, hh);
		}
	}
	
	public class CustomGestureListener implements GestureDetector.OnGestureListener {

		/**
		 * Hit-tests only the visible window of children, shifting each child's bounds by mScrollX
		 * into touch coordinates, and clicks the first child that contains the tap; the tap is
		 * always consumed.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			/* singleTapUp 的判定于坐标，加上滑动的影响有点麻烦了 */
			for (int i = mStartColumnIndex; i <= Math.min(mStartColumnIndex + mColsNum, getChildCount()) - 1; ++i) {
				View view = getChildAt(i);
				Rect rect = new Rect(); 
				rect.left = view.getLeft() - mScrollX;
				rect.right = view.getRight() - mScrollX;
				rect.top = view.getTop();
				rect.bottom = view.getBottom();
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					doOnClick(view);
					break;
				}
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		/**
		 * distance 是上一次触发事件到本次触发事件的位移
		 e1、e2是前后两次得事件
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolling is refused backward at the first column and forward once the last column
			// is visible.
			if ((distanceX <= 0 && mStartColumnIndex == 0)
					|| (distanceX >= 0 && mStartColumnIndex + mColsNum == getChildCount()))
				return false;

			// Halves the step and truncates toward zero: distanceX 10 gives 4, and -10 gives -5.
			int dis = (int) ((distanceX - 0.5) / 2);
			if (dis < 0) { // 上一个
				// The backward limit is the whole distance back to column 0; a step that would
				// reach it is dropped.
				int w = mStartColumnIndex * (mContentWidth / mColsNum);
				if (Math.abs(mDis + dis) >= w)
					dis = 0;
				// Once the drag reaches one fifth of a column, the same threshold ACTION_UP snaps
				// on, the listener is told of the column the drag is heading to.
				int ww = mContentWidth / (mColsNum * 5);
				if (null != mStateChange && Math.abs(mDis) >= ww)
					mStateChange.onStateChange(ColumnLayout.this, mStartColumnIndex - 1);
			} else if (dis > 0) { // 下一个
				// The forward limit is the width of the columns still hidden on the right.
				int w = (getChildCount() - mStartColumnIndex - mColsNum) * (mContentWidth / mColsNum);
				if (Math.abs(mDis + dis) >= w)
					dis = 0;
				int ww = mContentWidth / (mColsNum * 5);
				if (null != mStateChange && Math.abs(mDis) >= ww)
					mStateChange.onStateChange(ColumnLayout.this, mStartColumnIndex + 1);
			}
			smoothScrollBy(dis, 0);
			mDis += dis;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true; // 处理了ontouchevent 就需要返回true
		}
	}

}
