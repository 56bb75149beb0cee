/*
 * Holds a device's information record as public fields. The constructor preallocates the byte
 * buffers at fixed sizes (64 bytes for manufacturer, issuer and reserved, 32 for label and serial
 * number) and creates the three Version objects, so a caller fills them in place.
 */
package com.ralvalor.skfapi.bean;

public class DevInfo {
	public Version version;
	public byte[] manufacturer;		//厂商的文本信息，可用于检验注册文件的合法性
	public byte[] issuer;
	public byte[] label;
	public byte[] serialNumber;
	public Version hwVerison;
	public Version firmwareVersion;
	public int algSymCap;			//支持的对称算法
	public int algAsymCap;		//支持的非对称算法
	public int algHashCap;		//支持的摘要算法
	public int devAuthAlgId;		//设备认证的时候的分组运算算法标识
	public int totalSpace;			//设备总的存储空间大小
	public int freeSpace;
	
	public int maxECCBufferSize;		//设备允许的最大的ECC 加密数据块的大小
	public int maxBufferSize;			//设备允许的最大的RSA 和 对称运算数据块的大小
	public byte[] reserved;	//保留字段
	
	/**
	 * None of the int fields are set here, so each stays 0 until the caller fills it.
	 */
	public DevInfo()
	{
		this.version = new Version();
		this.manufacturer = new byte[64];
		this.issuer = new byte[64];
		this.label = new byte[32];
		this.serialNumber = new byte[32];
		this.hwVerison = new Version();
		this.firmwareVersion = new Version();
		this.reserved = new byte[64];
	}
}
