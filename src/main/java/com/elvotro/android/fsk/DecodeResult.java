/*
 * One decoded frame: status holds a RESULT_ code, and payload holds its bytes or null.
 */
package com.elvotro.android.fsk;

public class DecodeResult {
	final FskDecoder owner;
	
	public DecodeResult(FskDecoder owner)
	{
		this.owner = owner;
	}
	
	public int status;
	public byte[] payload;	
}
