package com.drameria.net;

import android.content.Context;

/**
 * 程序启动时候的上下文信息
 * 
 */
public interface ApplicationContext {
	/**
	 * 读取上下文环境
	 * 
	 * @return Context
	 */
	Context getContext();

	/**
	 * 读取自定义的UA
	 * 
	 * @return String
	 */
	String getCustomUA();

	/**
	 * 读取网关的UA
	 * 
	 * @return String
	 */
	String getGwUA();

	/**
	 * 读取客户端的版本号
	 * 
	 * @return
	 */
	String getClientVersion();

	/**
	 * 读取协议文件版本号
	 * 
	 * @return
	 */
	String getProtocolversion();

	/**
	 * 获取IMEI号
	 * 
	 * @return String
	 */
	String getIMEI();

	/**
	 * 获取屏幕宽度
	 * 
	 * @return
	 */
	int getScreenWidth();

	/**
	 * 读取缓存文件路径
	 * 
	 * @return String
	 */
	String getCacheFileDir();

	/**
	 * 读取图片缓存文件路径
	 * 
	 * @return String
	 */
	String getImageCacheFileDir();

	/**
	 * 返回SD卡的根目录
	 * 
	 * @return
	 */
	String getSDCardRoot();
}
