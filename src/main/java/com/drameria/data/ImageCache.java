/*
 * Loads one image from a local cache file or over HTTP, decodes it into a Bitmap, optionally
 * downsampled and scaled to a fraction of the screen width, and shows it in an ImageView. setUrl()
 * fixes the URL and cache path; load() posts a loading-image message and starts this thread, whose
 * run() fetches and decodes, then posts what 0 on success or 1 on failure. The object is its own
 * handler listener, so OnMessageHandler applies the bitmap or a resource image, and finish()
 * notifies the ILoadImageListener and drops the view. syncload() does the same work on the
 * caller's thread. As a Thread, an instance starts once; a second start() throws
 * IllegalThreadStateException.
 */
package com.drameria.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.widget.ImageView;

import com.drameria.net.ApplicationContext;
import com.drameria.net.HttpInvoke;
import com.drameria.net.NetInterfaceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageCache extends Thread implements OnMessageHandlerListener{
	private ApplicationContext mApplicationContext;
	private NetInterfaceContext mNetInterfaceContext ;
	/**
	 * Resource ids for the loading and error images; the default 0 means none is shown.
	 */
	private int mLoadingImageResource;
	private int mErrorImageResource;
	public void setLoadingImageResource(int aValue){
		mLoadingImageResource=aValue;
	}
	public void setErrorImageResource(int aValue){
		mErrorImageResource=aValue;
	}
	private ImageView mImageView;
	public ImageCache(ApplicationContext aApplicationContext, NetInterfaceContext aNetInterfaceContext) {
		mApplicationContext=aApplicationContext;
		mNetInterfaceContext=aNetInterfaceContext;
		mHandler=new MessageHandler();
		// Messages sent to this handler come back to OnMessageHandler on this object.
		mHandler.setOnMessageHandlerListener(this);
	}
	public void  setComputeImage(boolean aValue){
		mComputeImage=aValue;
	}
	public void setComputeImageSize(int aValue){
		mComputeImageSize=aValue;
	}
	public void setAutoRelease(boolean aValue){
		mAutoRelease=aValue;
	}
	/**
	 * With mComputeImage on, a wide image is fitted to the screen width divided by
	 * mComputeImageSize: 1 means full width, 2 half of it.
	 */
	private boolean mComputeImage=false; 
	private int mComputeImageSize=1;
    public  void setIndex(int aValue){
    	mIndex=aValue;
    }
    private int mIndex;
    public int getIndex(){
    	return mIndex;
    }
	private HttpInvoke mInvoke;
	private Bitmap mBitmap;
	private ILoadImageListener mListener;
	private boolean mAutoRelease=true;
	private MessageHandler mHandler;
	private String mFilePath;
	private String mFileName;
	/**
	 * Must run before load() because getImage() needs mFilePath; a null URL is ignored and keeps
	 * the earlier values, and URLs with equal hashCode() share one file.
	 */
	public void setUrl(String aValue){
		if (aValue != null){
			mUrl=aValue;
			mFileName=mUrl.hashCode()+".che";
			mFilePath=mApplicationContext.getImageCacheFileDir()+mFileName;
		}
	}
    /**
     * Places the file at path+filename, concatenated directly, so path needs a trailing separator.
     */
    public void setUrl(String aValue, String filename,String path){
        if (aValue != null){
            mUrl=aValue;
            mFileName=filename;
            mFilePath=path+filename;
        }
    }

	public String getUrl(){
		return mUrl;
	}
	public void setLoadImageListener(ILoadImageListener aValue){
		mListener=aValue;
	}
    public void setTag(String aValue){
    	mTag=aValue;
    }
    public String getTag(){
    	return mTag;
    }
    private String mTag;
	public Bitmap getBitmap(){
		return mBitmap;
	}
	public void setImageView(ImageView aValue){
		mImageView=aValue;
	}
	public ImageView getImageView(){
		return mImageView;
	}
	/**
	 * True until syncload() runs; gates the loading message in load() and all work in run().
	 */
	private boolean mAsyncLoaded=true;
	/**
	 * Runs after success or failure; mImageView is cleared so this object stops holding the view.
	 */
	public  void  finish(){
		if (mListener != null)
			mListener.loadImageEnded(this);
		mImageView=null;
		if (mAutoRelease){
		}
	}
	
	/**
	 * Returns the cached file if present. Otherwise it downloads, saves the bytes to mFilePath and
	 * returns them; a failed save is only logged. parseUrl's result is used as host, port, path
	 * and protocol.
	 */
	public  byte[] getImage() throws Exception{
		if (mApplicationContext.getImageCacheFileDir()!=null){
			File file=new File(mFilePath);
			if (file.exists()) {
				FileInputStream ins=new FileInputStream(file);
				byte[]bs=new byte[(int) file.length()];
				ins.read(bs);
				ins.close();
				return bs;
			}
		}
		// Reached on a cache miss, or when the image cache folder is null, in which case reading
		// is skipped but the write below is still tried.
		mInvoke=new HttpInvoke();
		String[]s=HttpInvoke.parseUrl(mUrl);
    	mInvoke.setHost(s[0]);
    	mInvoke.setPort(s[1]);
    	mInvoke.setUrl(s[2]);
    	mInvoke.setProtocol(s[3]);
		// A proxy is used only when the network context reports a proxy host.
		if (mNetInterfaceContext.getProxyHost() != null){
    		mInvoke.setProxyHost(mNetInterfaceContext.getProxyHost());
    		mInvoke.setProxyPort(mNetInterfaceContext.getProxyPort());
    	}
    	mInvoke.invoke();
    	mInvoke.close();
    	try{
			File file=new File(mFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream outs=new FileOutputStream(file);
			outs.write(mInvoke.getResponseData());
			outs.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return mInvoke.getResponseData();
	}
	public String mUrl;
	
	/**
	 * Sends message 2 for the loading image only in async mode, then starts the thread.
	 */
	public void load() {
		if (mAsyncLoaded){
			Message msg=new Message();
			msg.what=2;
			 mHandler.sendMessage(msg);
		}
		start();
	}	
	/**
	 * Decodes on the calling thread and sets the view directly; any exception is swallowed and
	 * leaves the view untouched.
	 */
	public void syncload() {
		try{
			byte[]b=getImage();
			if (b != null){
				if (!mComputeImage)
					 mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length);
				else{
					try{
						  BitmapFactory.Options opts =new BitmapFactory.Options();
						  opts.inJustDecodeBounds=true; 
						
						  // This bounds-only decode fills opts.outWidth and opts.outHeight; the
						  // Bitmap it returns is null and is replaced below.
						  mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length,opts);
						   // Example with a 1080 px screen and size 2: a 1200 px image gives 2400
						   // > 1080, and since 1200/3 and 1200/2 are under 1080, inSampleSize is
						   // 2; the 600 px result exceeds 1080/2 = 540, so it is scaled to 540 px
						   // wide with height in proportion.
						   if (opts.outWidth*mComputeImageSize>mApplicationContext.getScreenWidth()){
							  if (opts.outWidth/3>=mApplicationContext.getScreenWidth())
								  opts.inSampleSize=4;
							  else if (opts.outWidth/2>=mApplicationContext.getScreenWidth())
								  opts.inSampleSize=3;
							  else
								  opts.inSampleSize=2;
							  opts.inJustDecodeBounds=false;
							  mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length,opts);
							   // After the real decode, opts.outWidth holds the sampled width.
							   if (opts.outWidth>mApplicationContext.getScreenWidth()/mComputeImageSize){
								    float newWidth=(float)mApplicationContext.getScreenWidth()*1/mComputeImageSize;
						            float newHeight=newWidth*opts.outHeight/opts.outWidth;
						            float scaleWidth = newWidth / opts.outWidth;
						            float scaleHeight = newHeight / opts.outHeight;
						            Matrix matrix = new Matrix();
						            matrix.postScale(scaleWidth, scaleHeight);
						            mBitmap=Bitmap.createBitmap(mBitmap, 0, 0, opts.outWidth, opts.outHeight, matrix, true);
							   }
						  }else{
							  // Images that already fit are decoded at full size.
							  opts.inSampleSize=1;
							  opts.inJustDecodeBounds=false;
							  mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length,opts);
						   }
					}catch(Exception e){
						
					}
				}
			}
			// mAsyncLoaded is cleared before load(), so its thread does nothing and no loading
			// image is posted.
			setImageView();
            mAsyncLoaded = false;
            load();
		}catch(Exception e){
			
		}
	}
	/**
	 * Checks mFileName in the image cache folder, not a path given to the three-argument setUrl.
	 */
	public boolean isExists(){
		if (mApplicationContext.getImageCacheFileDir()!=null){
			String filePath=mApplicationContext.getImageCacheFileDir()+mFileName;
			File file=new File(filePath);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void run() {
		if (mAsyncLoaded){
			try{
				byte[]b=getImage();
				if (b != null){
					if (!mComputeImage)
						 mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length);
					else{
						try{
							  BitmapFactory.Options opts =new BitmapFactory.Options();
							  opts.inJustDecodeBounds=true; 
							
							  mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length,opts);
							   if (opts.outWidth*mComputeImageSize>mApplicationContext.getScreenWidth()){
								  if (opts.outWidth/3>=mApplicationContext.getScreenWidth())
									  opts.inSampleSize=4;
								  else if (opts.outWidth/2>=mApplicationContext.getScreenWidth())
									  opts.inSampleSize=3;
								  else
									  opts.inSampleSize=2;
								  opts.inJustDecodeBounds=false;
								  mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length,opts);
								   if (opts.outWidth>mApplicationContext.getScreenWidth()/mComputeImageSize){
									    float newWidth=(float)mApplicationContext.getScreenWidth()*1/mComputeImageSize;
							            float newHeight=newWidth*opts.outHeight/opts.outWidth;
							            float scaleWidth = newWidth / opts.outWidth;
							            float scaleHeight = newHeight / opts.outHeight;
							            Matrix matrix = new Matrix();
							            matrix.postScale(scaleWidth, scaleHeight);
							            mBitmap=Bitmap.createBitmap(mBitmap, 0, 0, opts.outWidth, opts.outHeight, matrix, true);
								   }
							  }else{
								  opts.inSampleSize=1;
								  opts.inJustDecodeBounds=false;
								  mBitmap=BitmapFactory.decodeByteArray(b, 0, b.length,opts);
							   }
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				// Sent even when fitting failed; setImageView() then skips a null bitmap but still
				// calls finish().
				Message msg=new Message();
				msg.what=0;
				 mHandler.sendMessage(msg);
			}catch(Exception e){
				Message msg=new Message();
				msg.what=1;
				 mHandler.sendMessage(msg);
			}
		}
	}
	private void setImageView(){
		if (mImageView != null && mBitmap!=null)
		    mImageView.setImageBitmap(mBitmap);
		finish();
	}
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		if (msg.what==0)
		   setImageView();
		else if (msg.what==1){
			if (mErrorImageResource!=0 && mImageView!=null)
				 mImageView.setImageResource(mErrorImageResource);
			finish();
		}else if (msg.what==2){
			if (mLoadingImageResource!=0  && mImageView!=null)
			     mImageView.setImageResource(mLoadingImageResource);
		}
	}
}
