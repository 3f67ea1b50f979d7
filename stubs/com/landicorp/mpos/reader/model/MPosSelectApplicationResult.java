// Stand-in for the Landi mPOS SDK (outside code): the MPosSelectApplicationResult result type (no member is read).
package com.landicorp.mpos.reader.model;

public class MPosSelectApplicationResult {
}
