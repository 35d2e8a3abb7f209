package cn.com.pelralor.service;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataService;

import java.util.HashSet;

import cn.com.pelralor.R;
import cn.com.pelralor.service.context.WwjCommandBuilder;
import cn.com.pelralor.service.context.WwjDataWrapContext;

/**
 * The app's data service: holds the WwjDataWrapContext with the server address, and remembers which
 * requests were refreshed from the server since the last clearCacheMap().
 */
public class WwjService extends DataService {

	private HashSet<String> mCacheMap = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		WwjDataWrapContext context = new WwjDataWrapContext(this);
		context.init();
		context.setHost(getString(R.string.server_host));
		context.setPort(getString(R.string.server_port));
		context.setUrl(getString(R.string.server_url));
		context.setBuilder(new WwjCommandBuilder(context));
		context.setOnCacheUpdateListener(mCacheUpdateImp);
		mDataWrapContext = context;
	}

	@Override
	public WwjDataWrapContext getDataWrapContext() {
		return (WwjDataWrapContext) mDataWrapContext;
	}

	/**
	 * Asks the server whether a newer version than this one is out; the reply (newversion, filepath)
	 * goes to aListener.
	 */
	public void doUpgrade(OnMessageHandlerListener aListener) {
		DataWrap data = new DataWrap(this, mDataWrapContext, mDataWrapContext, WwjCommandBuilder.CMD_UPDATE,
				"version=" + getDataWrapContext().getVersion());
		data.setOnMessageHandlerListener(aListener);
		data.obtain();
	}

	public void clearCacheMap() {
		mCacheMap.clear();
	}

	@Override
	protected boolean doCacheUpdate(DataWrap sender) {
		return !mCacheMap.contains(sender.getFileName());
	}

	@Override
	protected void doCanCached(DataWrap sender) {
		mCacheMap.add(sender.getFileName());
	}
}
