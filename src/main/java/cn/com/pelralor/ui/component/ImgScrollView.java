/*
 * Turns a ScrollView into one with a stretching header image. When the user pulls down while the
 * view is already at the top, the ImageView set by setImageView grows by 0.6 of the drag. On
 * release it animates back to the size given by setSize. Until setSize supplies a non-zero width,
 * touch handling is plain ScrollView behaviour. Scroll changes are also reported to bottom and
 * first listeners.
 */
package cn.com.pelralor.ui.component;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * 带有缩放效果的scrollimage
 */
public class ImgScrollView extends ScrollView {

	private float mFirstPosition = 0;// 刚开始的位置，仅限于可以放大的范围
	private ImageView mScaleImageView;// 缩放的图片
	private int imgHeight, imgWidth;// 设置缩放的图片的宽高（正常）
	private Boolean mScaling = false;// 是否处于缩放状态
	private ScrollBottomListener scrollBottomListener;
	private ScrollFirstListener scrollFirstListener;

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImgScrollView(Context context) {
		super(context);
	}

	public ImgScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 新在scroll的过程中回调用消息，所以不管怎么样最后都需要将消息交给父类处理，所要一般返回super.onTouchEvent(event)
	 * 或直接返回true？ 在滚动条滚动到最上面再向下边滚动的时候需要将处理权交给父类，所以调用自己的setimageviewlayout
	 * 实现放大缩小；当在最上面再向上的滚动的时候需要将消息交给父类去处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// A zero width means setSize has not set up the stretch, so the event goes straight to
		// ScrollView.
		if (imgWidth == 0){
			result = super.onTouchEvent(event);
			return result;
		}
		ViewGroup.LayoutParams lp = mScaleImageView.getLayoutParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// 未处于拉伸状态
			if (!mScaling) {
				// While not stretching, the anchor follows the finger at the top, so stretching
				// starts from zero.
				if (getScrollY() == 0) {
					mFirstPosition = event.getY();// 滚动到顶部时记录位置，否则正常返回
				} else {
					break;
				}
			}
			// caculate animation value
			int distance = (int) ((event.getY() - mFirstPosition) * 0.6); // 滚动距离乘以一个系数
			if (distance < 0) {// 当前位置比记录位置要小，正常返回
				//如果是正数返回result已经是true
				break;
			}
			// 处于拉伸状态
			mScaling = true;
			lp.width = imgWidth + distance;
			lp.height = imgHeight + distance;
			mScaleImageView.setLayoutParams(lp);
			// Returns without calling super, so ScrollView does not also scroll while the image is
			// stretched.
			return result;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Any release ends stretching and springs the image back, even if no stretch happened;
			// super still receives the event.
			mScaling = false;
			replyImage();
			break;
		default:
			break;
		}
		result = super.onTouchEvent(event);
		return result;
	}

	/**
	 * 回弹动画
	 */
	private void replyImage() {
		final ViewGroup.LayoutParams lp = mScaleImageView.getLayoutParams();
		final float w = mScaleImageView.getLayoutParams().width;// 图片当前宽度
		final float h = mScaleImageView.getLayoutParams().height;// 图片当前高度
		final float newW = imgWidth;// 图片原宽度
		final float newH = imgHeight;// 图片原高度
		// Over 200 ms each dimension moves linearly from its current size to its set size: a width
		// going from 860 to 800 is 830 at the halfway value 0.5.
		ValueAnimator anim = ObjectAnimator.ofFloat(0.0F, 1.0F).setDuration(200);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float cVal = (Float) animation.getAnimatedValue();
				lp.width = (int) (w - (w - newW) * cVal);
				lp.height = (int) (h - (h - newH) * cVal);
				mScaleImageView.setLayoutParams(lp);
			}
		});
		anim.start();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (scrollBottomListener != null) {
			// The bottom is reached when the scroll offset plus the visible height covers the
			// whole scroll range.
			if (t + getHeight() >= computeVerticalScrollRange()) {
				scrollBottomListener.scrollBottom();
			}
			// This is reached only when a bottom listener is set, and then it fires on every
			// scroll change.
			if(scrollFirstListener != null){
				scrollFirstListener.scrollFirst();
			}
		}
	}

	/**
	 * 设置图片Size
	 * 
	 * @param width
	 *            图片初始宽度
	 * @param height
	 *            图片初始高度
	 */
	public void setSize(int width, int height) {
		imgWidth = width;
		imgHeight = height;
	}

	/**
	 * 要放大的图片
	 * 
	 * @param aImageView
	 */
	public void setImageView(ImageView aImageView) {
		mScaleImageView = aImageView;
	}

	public void setScrollBottomListener(ScrollBottomListener scrollBottomListener) {
		this.scrollBottomListener = scrollBottomListener;
	}
	
	public void setScrollFirstListener(ScrollFirstListener scrollFirstListener) {
		this.scrollFirstListener = scrollFirstListener;
	}

	public interface ScrollBottomListener {
		public void scrollBottom();
	}
	
	public interface ScrollFirstListener{
		public void scrollFirst();
	}
}
