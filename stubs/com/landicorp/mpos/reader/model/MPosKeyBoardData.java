// Stand-in for the Landi mPOS SDK (outside code): the MPosKeyBoardData result type (no member is read).
package com.landicorp.mpos.reader.model;

public class MPosKeyBoardData {
}
