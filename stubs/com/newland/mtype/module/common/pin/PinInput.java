// Stand-in for the Newland ME3x SDK (outside code): the reader's key store and PIN pad.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;

public interface PinInput extends Module {
	/** Loads the main key; returns its check value, or null when the check value given does not match. */
	byte[] loadMainKey(KekUsingType kekUsingType, int index, byte[] key, byte[] checkValue);

	/** Loads a working key encrypted under the main key; null when its check value does not match. */
	byte[] loadWorkingKey(WorkingKeyType type, int mainIndex, int index, byte[] key, byte[] checkValue);

	byte[] encrypt(WorkingKey key, EncryptType type, byte[] data);

	byte[] decrypt(WorkingKey key, EncryptType type, byte[] data);

	byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data);

	/** The card holder types the PIN on the reader's keypad; the block is made for the account. */
	PinInputEvent startStandardPinInput(WorkingKey key, AccountInputType type, String account, int maxLength,
			String tips, long timeout);
}
