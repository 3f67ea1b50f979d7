package com.td.three.mmb.pay.beans;

import java.io.Serializable;

/** Parameters of a swipe request kept by the balance query screen (none are read yet). */
public class SwingpayParams implements Serializable {
}
