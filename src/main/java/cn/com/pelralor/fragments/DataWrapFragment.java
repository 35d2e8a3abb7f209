/*
 * Base fragment that builds a full-size RelativeLayout root and routes DataWrap replies to
 * overridable hooks. onCreateView makes the root and calls onLoading. Subclasses start their
 * requests there through createDataWrap, which registers this fragment as the listener.
 * OnMessageHandler then calls onCached, onDataOk or the onFailed pair according to the message
 * code. invalidate forces a redraw of the root after a short delay.
 */
package cn.com.pelralor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.context.DataWrapContext;

public class DataWrapFragment extends Fragment implements OnMessageHandlerListener {

    /**
     * Millisecond creation stamp, returned by getID.
     */
    protected long mTID;
    protected RelativeLayout mLayout;
    protected DataWrapContext mDataWrapContext;

    public RelativeLayout getLayout() {
        return mLayout;
    }

    public long getID() {
        return mTID;
    }

    public void setDataWrapContext(DataWrapContext aDataWrapContext) {
        mDataWrapContext = aDataWrapContext;
    }

    public DataWrapFragment() {
        // Sleeping 1 ms first means two fragments built one after another on the same thread get
        // different stamps.
        SystemClock.sleep(1);
        mTID = System.currentTimeMillis();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A new full-size root is made every time the view is created, and onLoading runs on it,
        // so subclasses start their loading from here.
        mLayout = new RelativeLayout(inflater.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.setLayoutParams(layoutParams);
        onLoading(mLayout);
        return mLayout;
    }

    protected void onContentLayout() {
    }

    /**
     * 获得数据前调用
     *
     * @param aLayout
     */
    protected void onLoading(RelativeLayout aLayout) {
    }

    /**
     * 获得缓存数据后调用
     *
     * @param aLayout
     */
    protected void onCached(RelativeLayout aLayout, DataWrap aData) {
    }

    /**
     * 获得网络数据后调用
     *
     * @param aLayout
     */
    protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {

    }

    /**
     * 网络错误时调用
     *
     * @param aLayout
     * @param errorMessage
     * @param aData
     */
    protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {

    }

    public boolean canBack() {
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected DataWrap createDataWrap(String... params) {
        // Returns null when the fragment is detached or DataWrap construction throws; otherwise
        // the wrap reports back to this fragment's OnMessageHandler.
        if (getActivity() == null) {
            return null;
        }
        try {
            DataWrap dw = new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, params);
            dw.setOnMessageHandlerListener(this);
            return dw;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * fragment能重载更新数据
     */
    public void refresh() {

    }

    protected void onScrollY_Over() {

    }

    protected void onScrollX_Over() {

    }

    /**
     * 网络错误时调用,错误码
     */
    protected void onFailed(RelativeLayout aLayout, String errorMessage, int status) {

    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Hiding and reshowing the root forces it to be laid out and drawn again before
            // onInvalidate runs.
            mLayout.setVisibility(View.GONE);
            mLayout.setVisibility(View.VISIBLE);
            onInvalidate();
            return true;
        }
    });


    /**
     * 全部重绘
     */
    public void invalidate() {
        // Handled 100 ms later; each call queues its own message.
        mHandler.sendEmptyMessageDelayed(0, 100);
    }

    protected void onInvalidate() {

    }


    @Override
    public void OnMessageHandler(Object aSender, Message aMessage) {
        // The message object is the DataWrap that produced the reply.
        DataWrap dw = (DataWrap) aMessage.obj;
        // 3: 缓存数据, 1: 网络数据
        if (aMessage.what == 3) {
            onCached(mLayout, dw);
        } else if (aMessage.what == 1) {
            onDataOk(mLayout, dw);
        } else {
            // Any other code is a failure, and both onFailed overloads run: first with the
            // DataWrap, then with the code itself.
            onFailed(mLayout, dw.getError(), dw);
            onFailed(mLayout, dw.getError(), aMessage.what);
        }
    }
}
