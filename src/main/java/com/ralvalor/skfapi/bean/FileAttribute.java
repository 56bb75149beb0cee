/*
 * Holds a file's attributes: its name in a preallocated 32-byte buffer, its size, and its read and
 * write rights.
 */
package com.ralvalor.skfapi.bean;

public class FileAttribute {
	public byte[] fileName;		//文件名称
	public int fileSize;			//文件大小
	public int readRights;		//读文件的权限
	public int writeRights;
	
	public FileAttribute()
	{
		fileName = new byte[32];
	}
}
