// Stand-in for the JHL swiper SDK (outside code, the listener-style version): the link kind.
package com.renritec.controller;

public enum CONNECT_TYPE {
	BLUETOOTH
}
