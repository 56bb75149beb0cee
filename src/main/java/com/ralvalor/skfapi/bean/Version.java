package com.ralvalor.skfapi.bean;

/**
 * 版本结构
 * 
 * 
 */

public class Version {
	/**
	 * Java bytes are signed, so values above 127 read back negative.
	 */
	public byte major; // 主版本号

	public byte minor; // 次版本号
}
