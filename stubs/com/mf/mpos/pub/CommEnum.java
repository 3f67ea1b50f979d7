// Stand-in for the MF mPOS SDK (outside code): the enumerations of its API.
package com.mf.mpos.pub;

public class CommEnum {
	public enum COMMRET {
		NOERROR, TIMEOUT, NOTCONNECTED, KEYERROR, CANCEL;

		public String toDisplayName() { return name(); }
	}

	public enum CONNECTMODE { BLUETOOTH, AUDIO }

	public enum KEYINDEX { INDEX0, INDEX1, INDEX2 }

	public enum MAINKEYENCRYPT { PLAIN, KEK, KEK_SN }

	public enum MAINKEYTYPE { SINGLE, DOUBLE }

	public enum WORKKEYTYPE { DOUBLEMAG, DOUBLEPIN, DOUBLEMAC }

	public enum OPENCARDTYPE { MAGCARD, ICCARD, COMBINED }

	public enum SWIPECARDTYPE {
		MAGCARD, ICCARD, FORCEIC, CHECKERR, TIMEOVER, USERCANCEL;

		public String toDisplayName() { return name(); }
	}

	public enum READCARDTRACK { TRACK2, TRACK3, COMBINED }

	public enum PANMASK { NOMASK, MASK }

	public enum TRANSTYPE { FUNC_SALE, FUNC_BALANCE }

	public enum ECASHPERMIT { FORBIT, PERMIT }

	public enum EMVEXECTYPE { FULL, SIMPLE }

	public enum FORCEONLINE { YES, NO }

	public enum STARTEMVRESULT { SUCC, ACCEPT, ONLINE, DECLINE, FAIL }
}
