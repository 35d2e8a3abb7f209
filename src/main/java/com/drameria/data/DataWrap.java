/*
 * Parses the bytes loaded by DataProvider as JSON into a TreeNodes tree and turns the response
 * status into DATA_OK, DATA_ERROR or DATA_EXCEPTION messages. Its getData() override wraps the
 * inherited load and never throws, while the overridden hooks base cache saving on the response
 * status, parse cached data before DATA_CACHE_OK, and let an ICacheUpdateListener decide on
 * refreshes. After a message, callers read getStatus(), getError() and getDataNodes();
 * updateCache() writes an edited tree back to the cache file.
 */
package com.drameria.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.drameria.net.ApplicationContext;
import com.drameria.net.NetInterfaceContext;
import com.drameria.tree.TreeNodes;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 数据加载类
 */
public class DataWrap extends  DataProvider implements Runnable {
	/**
	 * Runs getData() on an AsyncTask background thread, setting mIsRunning around it; run() leaves
	 * that flag alone.
	 */
	public class ObtainTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			mIsRunning=true;
			getData();
			mIsRunning=false;
			return null;
		}
	}
	/**
	 * canCached comes from onResultOk after a successful network or asset load, before the status
	 * check; cacheUpdate supplies the needUpdate() answer and may be asked several times per load.
	 */
	public interface ICacheUpdateListener {
		public void canCached(DataWrap req);

		public boolean cacheUpdate(DataWrap req);
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	private boolean mIsRunning;
	public void setCacheUpdateListener(ICacheUpdateListener aValue) {
		mCacheUpdateListener = aValue;
	}
	public String getError() {
		return mError;
	}
	public void setIndex(int aValue){
		mIndex=aValue;
	}
	public int getIndex(){
		return mIndex;
	}
	private int mIndex;
	public String getStatus() {
		return mStatus;
	}

	public TreeNodes getDataNodes() {
		return mDataNodes;
	}
	private ICacheUpdateListener mCacheUpdateListener;
	private ObtainTask mTask;
	public DataWrap(Context aContext, ApplicationContext aApplicationContext, NetInterfaceContext aNetInterfaceContext, String... params) {
		super(aContext,aApplicationContext,aNetInterfaceContext, params);
		mHandler=new MessageHandler();
	}
	public String getFileName() {
		return  mFileName;
	}
	public void force() {
		mForce=true;
    }
	private TreeNodes mDataNodes;
	private String mStatus;
	private String mError;
	@Override
	protected byte[]getData(){
		byte[]bs=null;
		try {
			super.getData();
			// The tree is always rebuilt from mResponseData, replacing any tree parsed by
			// shouldSaveCache() or onCacheOk().
			if (mDataNodes != null)
			mDataNodes=null;
			if (mDataNodes == null) {
				mDataNodes = new TreeNodes();
				String json =new String(mResponseData);
				Log.i("xxxxx", "vvvvvvvvv4:"+json);
				mDataNodes.JSON2Nodes(json);
			}
			// Cached and asset data count as status "0" without reading response.errcode.
			if (mDataFromCache){
				mStatus="0";
			}else{
				mStatus=mDataNodes.getTreeNode("response.errcode");
			}
			mError=mDataNodes.getTreeNode("response.errmsg");
			// Without an errmsg the text falls back to the status, e.g. errcode 5 gives 错误代码:5 and
			// a null status gives 错误代码:null.
			if (mError==null || mError.equals(""))
				mError="错误代码:"+mStatus;
			// DATA_OK is skipped when the cached copy was already announced and no refresh
			// followed; any other status deletes the cache file and sends DATA_ERROR.
			if ("0".equals(mStatus) || mStatus==null){
				if (!mCachedNotUpdated){
					Message msg=new Message();
					msg.what=DATA_OK;
					 msg.obj=this;
					 mHandler.sendMessage(msg);
				}
			}else{
				deleteCache();
				onResultError();
			}
			bs=mResponseData;
		} catch (Exception e) {
			if (!mAbort){
				mError="网络不给力，请稍后再试";
				e.printStackTrace();
					Message msg=new Message();
					msg.what=DATA_EXCEPTION;
					 msg.obj=this;
					 mHandler.sendMessage(msg);
			}
		}
		return  bs;
	}
	@Override
	protected boolean shouldSaveCache(){
		// Saves only when response.head.res is "0" or absent; a null response or a parse failure
		// falls back to the base answer, true.
		if (mResponseData != null){
			try {
				mDataNodes = new TreeNodes();
				mDataNodes.JSON2Nodes(new String(mResponseData));
				String status=mDataNodes.getTreeNode("response.head.res");
				if ("0".equals(status) || status==null){
					return true;
				}else{
					return false;
				}
			}catch(Exception e){
				
			}
		}
		return super.shouldSaveCache();
	}
	@Override
	protected void onCacheOk() {
		try{
			mDataNodes=new TreeNodes();
			mDataNodes.JSON2Nodes(new String(mResponseData));
			super.onCacheOk();
		}catch(Exception e){
			
		}
	}
	@Override
	protected boolean needUpdate(){
		if (mCacheUpdateListener != null)
			return mCacheUpdateListener.cacheUpdate(this);
		else
			return mUserCacheFirst;
	}
	public void deleteCache() {
		File f=new File(mCacheFilePath);
		if (f.exists())
			f.delete();
	}
	@Override
	public void run() {
		getData();
	}
	@Override
	protected void onResultOk(){
		if (mCacheUpdateListener != null)
			mCacheUpdateListener.canCached(this);
	}
	protected void onResultError(){
		if (!mAbort){
			Message msg=new Message();
			msg.what=DATA_ERROR;
			 msg.obj=this;
			 mHandler.sendMessage(msg);
		}
	}
	@Override
	protected void onResultException(){

	}
	/**
	 * Writes the current tree back over the cache file; any failure, including a null tree, is
	 * ignored.
	 */
	public void updateCache() {
		
		try {
			StringBuffer sb=new StringBuffer();
			mDataNodes.Nodes2JSON(sb);
			byte[]data=sb.toString().getBytes();
			File sFile = new File(mCacheFilePath);
		    FileOutputStream outputStream = new FileOutputStream(sFile);
		    outputStream.write(data);
		    outputStream.close();
		} catch (Exception e) {
			
		}
	}
	public void closeTask() {
		if (mTask != null)
			mTask.cancel(true);
	}
}
