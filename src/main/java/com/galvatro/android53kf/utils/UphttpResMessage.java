/*
 * Holds the outcome of one upload: the local path that was sent (null for stream uploads) and the
 * path the server returned, handed to the listener by UphttpResHelper.
 */
package com.galvatro.android53kf.utils;

/**
 *
 *用于传递上传Res结果
 */
public class UphttpResMessage {
	
	/**
	 * 用于表明是哪张图被上传了
	 */
	private String prePath;
	
	/**
	 * 用于传递上传Res之后的结果
	 */
	private String newPath;
	
	public UphttpResMessage(){}
	
	public UphttpResMessage(String prePath ,String newPath ){
		this.prePath = prePath;
		this.newPath = newPath;
	}


	public String getPrePath() {
		return prePath;
	}


	public void setPrePath(String prePath) {
		this.prePath = prePath;
	}


	public String getNewPath() {
		return newPath;
	}


	public void setNewPath(String newPath) {
		this.newPath = newPath;
	}

	@Override
	public String toString() {
		// Both paths on separate lines, for log output.
		return "prePath:"+ prePath +"\n newPath:"+ newPath;
	}
	

	
}
