// Stand-in for the JHL swiper SDK (outside code, the listener-style version): the link state.
package com.renritec.controller;

public enum CONNECT_STATE {
	CONNECT_SUCCESS, CONNECT_FAIL, DISCONNECTED
}
