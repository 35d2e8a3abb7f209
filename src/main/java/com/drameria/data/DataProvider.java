/*
 * Loads one request's response bytes from a hash-named cache file, from a bundled asset, or over
 * the network, and reports the outcome as a Message sent through mHandler with the provider itself
 * as msg.obj. The constructor or reCreateParams builds the CmdRequest and the cache path, setters
 * configure caching, headers and mode, and obtain() then runs getData() on a new thread. getData()
 * decides whether to read the cache from mUserCacheFirst, mForce and the needUpdate() hook, and
 * writes network data back when shouldSaveCache() agrees. Subclasses override the protected hooks
 * to change when the cache is read, saved or refreshed and which messages go out.
 */
package com.drameria.data;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.drameria.net.ApplicationContext;
import com.drameria.net.CmdRequest;
import com.drameria.net.HttpInvoke;
import com.drameria.net.NetInterface;
import com.drameria.net.NetInterfaceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 数据加载类
 */
public class DataProvider implements Runnable{
	/**
	 * Message.what codes: DATA_OK follows an asset or network load, DATA_CACHE_OK follows serving
	 * cached bytes first, and DATA_EXCEPTION follows a thrown load; DATA_ERROR is never sent by
	 * this class.
	 */
	public final static int DATA_EXCEPTION=0;
	public final static int DATA_OK=1;
	public final static int DATA_ERROR=2;
	public final static int DATA_CACHE_OK=3;
	/**
	 * True when mResponseData came from the cache file or an asset, false after a network fetch;
	 * subclasses read it after getData() returns.
	 */
	protected boolean mDataFromCache;//数据是否来自本地
	protected boolean mEnableCache;	//启用缓存
	protected boolean mIsLocalData;
	protected String mFileName;
	protected String mCacheFilePath;
	public Context getContext() {
		return mContext;
	}
	protected Context mContext;
	protected ApplicationContext mApplicationContext;
	protected NetInterfaceContext mNetInterfaceContext ;
	/**
	 * Set while mResponseData is the cached copy already announced with DATA_CACHE_OK and no
	 * refresh follows; cleared when needUpdate() asks for a refresh.
	 */
	protected boolean mCachedNotUpdated;
	/**
	 * params[0] becomes the command type and the whole array goes to buildCommand, so an empty
	 * params throws ArrayIndexOutOfBoundsException.
	 */
	public DataProvider(Context aContext, ApplicationContext aApplicationContext, NetInterfaceContext aNetInterfaceContext, String...params){
		mContext=aContext;
		mApplicationContext=aApplicationContext;
		mNetInterfaceContext=aNetInterfaceContext;
		mCommandType=params[0];
		mCmdRequest=aNetInterfaceContext.buildCommand(params);
		mCommandData=mCmdRequest.Request;
		Log.d("xxxxx", "vvvvvvvvv3:"+mCmdRequest.Url+":"+mCommandData);
		// 有命令号(mCmdRequest.Key)时按命令号命名缓存文件，否则按提交的数据命名
		if (mCmdRequest.Key != null && !mCmdRequest.Key.equals("")){
			// The name comes from String.hashCode(), e.g. a key of "a" gives 97.che; a negative
			// hash gives a name like -5.che, and strings with equal hashes share one file.
			mFileName =  mCmdRequest.Key.hashCode() + ".che";
		}else {
			mFileName =  mCommandData.hashCode() + ".che";
		}

		// The directory string is concatenated directly, so it must end with a separator for the
		// file to land inside it.
		mCacheFilePath=mApplicationContext.getCacheFileDir()+mFileName;
	}

	public CmdRequest getCmdRequest() {
		return mCmdRequest;
	}

	protected CmdRequest  mCmdRequest;
	public void setEnableCache(boolean aValue){
		mEnableCache=aValue;
	}

	/**
	 * Set by DataWrap.force(); getData() uses it to skip the cache read and clears it, so it
	 * affects one load only.
	 */
	protected boolean mForce = false;

	public boolean getUserCacheFirst() {
		return mUserCacheFirst;
	}
	/**
	 * Guards the cache file within this object; the write path also takes a FileLock on the file
	 * itself.
	 */
	private Object mLock=new Object();
	public void setUserCacheFirst(boolean aValue) {
		this.mUserCacheFirst = aValue;
	}
	/**
	 * When true, getData() reads the cache file before any network access; needUpdate() decides
	 * whether a refresh follows.
	 */
	protected boolean mUserCacheFirst=false;
	protected byte[] mResponseData;
	public byte[] getResponseData() {
		return mResponseData;
	}
	private HttpInvoke.OnProgressListener mProgressListener;
	private String mAction="post";
	private String mProtocol;
	private boolean mEnableTimeOut=true;
	public String getAction() {
		return mAction;
	}
	public void setAction(String aValue) {
		mAction = aValue;
	}
	public void setProtocol(String aValue) {
		mProtocol = aValue;
	}
	public void setEnableTimeOut(boolean aValue) {
		mEnableTimeOut = aValue;
	}
	public String getCacheFileName(){
		return  mCacheFilePath;
	}
	public void setIsLocalData(boolean aValue){
		mIsLocalData=aValue;
	}
	/**
	 * Headers of the last network response; cache and asset loads leave it unchanged.
	 */
	protected Hashtable<String,String> mResponseHttpHead;
	/**
	 * Copied into each new NetInterface in getData(), with the fixed form-encoded Content-Type
	 * added after these entries.
	 */
	private HashMap<String,String> mHttpHeadMap=new HashMap<String,String>();
	public void addHttpHead(String aKey,String aValue) {
		mHttpHeadMap.put(aKey, aValue);
	}
	/**
	 * Reuses the provider for another command: clears the old response and recomputes command,
	 * request and cache path as the constructor does, keeping cache, header and mode settings.
	 */
	public void reCreateParams(String...params) {
		mResponseData=null;
		mCommandType=params[0];
		mCmdRequest=mNetInterfaceContext.buildCommand(params);
		mCommandData=mCmdRequest.Request;
		// 有命令号(mCmdRequest.Key)时按命令号命名缓存文件，否则按提交的数据命名
		if (mCmdRequest.Key != null && !mCmdRequest.Key.equals("")){
			mFileName =  mCmdRequest.Key.hashCode() + ".che";
		}else {
			mFileName =  mCommandData.hashCode() + ".che";
		}
		mCacheFilePath=mApplicationContext.getCacheFileDir()+mFileName;
	}
	protected MessageHandler mHandler=new MessageHandler();
	public void setOnMessageHandlerListener(OnMessageHandlerListener value){
		mHandler.setOnMessageHandlerListener(value);
	}
	public void setOnProgressListener(HttpInvoke.OnProgressListener aValue) {
		mProgressListener = aValue;
	}
	
	// 命令类型
	private String mCommandType;
	public String getCommandType() {
		return mCommandType;
	}

	// 提交的数据
	private String mCommandData;
	public String getCommandData() {
		return mCommandData;
	}

	/**
	 * Runs the whole load on the caller's thread; every outcome goes through the on* hooks, and a
	 * failure is also rethrown carrying only the original message. Resetting mAbort here means
	 * abort() only affects a load already under way.
	 */
	protected byte[] getData() throws Exception {
		mAbort=false;
		mCachedNotUpdated=false;
		try {
			mDataFromCache=false;
			// The four branches leave readCache equal to mUserCacheFirst. needUpdate() can run more than
			// once per load, so overrides should give the same answer each time.
			boolean readCache=false;
			if (!mUserCacheFirst && !needUpdate())
				readCache=false;
			else if (mUserCacheFirst && !needUpdate())
				readCache=true;
			else if (!mUserCacheFirst && needUpdate())
				readCache=false;
			else if (mUserCacheFirst && needUpdate())
				readCache=true;
			// mForce overrides the choice above for this one call.
			if (mForce)
				readCache=false;
			mForce=false;
			// The cache is read only with caching enabled, an SD card root present and cache-first
			// mode; a missing file falls through to the asset or network branch.
			if (mEnableCache && mApplicationContext.getSDCardRoot()!=null && readCache){
				File sFile=new File(mCacheFilePath);
				if (sFile.exists()) {
					 synchronized(mLock) {
			            InputStream ins=new FileInputStream(sFile);
			            ByteArrayOutputStream outs=new ByteArrayOutputStream();
			            byte[]buf=new byte[1024];
			            int len=0;
			            while((len=ins.read(buf))>0){
			            	outs.write(buf, 0, len);
			            }
			            mResponseData=outs.toByteArray();
			            outs.close();
			            ins.close();
					 }
			        mDataFromCache=true;
			        // Cached bytes are announced before any refresh; if needUpdate() then asks for
			        // one, mCachedNotUpdated is cleared and execution continues to the fetch.
			        if (mUserCacheFirst){
			        	mCachedNotUpdated=true;
			        	onCacheOk();
			        }
			        if (!needUpdate())
			        	return mResponseData;
			        else
			        	mCachedNotUpdated=false;
				}
			}
			// Asset mode opens the asset named by mFileName, the same hash-based name as the cache
			// file, and never uses the network.
			if (mIsLocalData){
				try{
					
					InputStream ins=mContext.getAssets().open(mFileName);
					ByteArrayOutputStream outs=new ByteArrayOutputStream();
					byte[]buf=new byte[1024];
					byte[]bb=new byte[3];
					// 跳过文件开头的3个字节
					ins.read(bb);
					int len=0;
					while((len=ins.read(buf))>0){
						outs.write(buf, 0, len);
					}
			        mResponseData=outs.toByteArray();
			        outs.close();
			        ins.close();
			        mDataFromCache=true;
			        onResultOk();
			        return mResponseData;
				}catch(Exception e){
					  onResultException();
					  throw new Exception();
				}
			}else{
				// A new NetInterface per load is kept in the field so abort() can stop its
				// HttpInvoke.
				mNetDataInterface=new NetInterface(mNetInterfaceContext,mCommandData,mCmdRequest.Url,mAction);
				mNetDataInterface.setProtocol(mProtocol);
				mNetDataInterface.setEnableTimeout(mEnableTimeOut);
				mNetDataInterface.setOnProgressListener(mProgressListener);
				Map.Entry<String, String> entry;
				Iterator<?> iter = mHttpHeadMap.entrySet().iterator();
				while (iter.hasNext()) {
					entry = (Map.Entry<String, String>) iter.next();
					mNetDataInterface.addHttpHead(entry.getKey(), entry.getValue());
				}
				mNetDataInterface.addHttpHead("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				mResponseData=mNetDataInterface.getData();
				mDataFromCache=false;
				mResponseHttpHead=mNetDataInterface.mInvoke.getResponseHttpHead();
				// Any failure while writing is ignored and the load still counts as successful.
				if (mEnableCache && mApplicationContext.getSDCardRoot()!=null){
					if (shouldSaveCache()) {
						try {
							 synchronized(mLock) {
								File sFile = new File(mCacheFilePath);
								// Opened in "rws" mode and locked before being truncated to zero
								// length, so a response shorter than the old one leaves no stale
								// bytes.
								RandomAccessFile raf = new RandomAccessFile(sFile, "rws");
								FileChannel fc = raf.getChannel();
								FileLock fl = fc.lock();
								while (fl.isValid() == false) {
									SystemClock.sleep(100l);
								}
								raf.setLength(0);
								raf.write(mResponseData);
								fl.release();
								fc.close();
								raf.close();
							 }
						}catch(Exception e){
							
						}
					}
				}
				onResultOk();
				return mResponseData;
			}
		} catch (Exception e) {
			e.printStackTrace();
			onResultException();
			throw new Exception(e.getMessage());
		}
	}
	protected NetInterface mNetDataInterface;
	protected boolean mAbort;
	/**
	 * Makes the on* hooks send nothing and stops the running HTTP call if one exists.
	 */
	public void  abort(){
		mAbort=true;
		if (mNetDataInterface!=null && mNetDataInterface.mInvoke!=null)
			mNetDataInterface.mInvoke.stop();
	}
	/**
	 * Hook deciding whether fresh network bytes are cached; DataWrap bases it on the response
	 * status.
	 */
	protected boolean shouldSaveCache(){
		return true;
	}
	
	protected void onResultOk(){
		if (!mAbort){
			Message msg=new Message();
			msg.what=DATA_OK;
			 msg.obj=this;
			 mHandler.sendMessage(msg);
		}
	}
	protected void onCacheOk(){
		if (!mAbort){
			Message msg=new Message();
			msg.what=DATA_CACHE_OK;
			 msg.obj=this;
			 mHandler.sendMessage(msg);
		}
	}
	
	protected void onResultException(){
		if (!mAbort){
			Message msg=new Message();
			msg.what=DATA_EXCEPTION;
			 msg.obj=this;
			 mHandler.sendMessage(msg);
		}
	}
	/**
	 * Hook consulted around a cache read: false returns the cached bytes, true continues to a
	 * network fetch. getData() may call it up to three times per load.
	 */
	protected boolean needUpdate(){
		return false;
	}
	/**
	 * obtain() starts this on a new thread; the exception is dropped because the hooks already
	 * reported the outcome.
	 */
	@Override
	public void run() {
		try{
			getData();
		}catch(Exception e){
			
		}
	}
	/**
	 * Each call starts a fresh thread running getData() on this same object.
	 */
	public void obtain() {
		new Thread(this).start();
	}
}
