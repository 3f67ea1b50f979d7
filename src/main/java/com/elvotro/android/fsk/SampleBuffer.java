/*
 * Holds one block of samples for a decoder; length counts the filled entries.
 */
package com.elvotro.android.fsk;

public class SampleBuffer {
	final FskDecoder owner;
	
	public SampleBuffer(FskDecoder owner)
	{
		this.owner = owner;
	}
	
	public short[] samples;
	public int length; // actual samples read
}
