package com.td.three.mmb.pay.beans;

import java.io.Serializable;

/**
 * A payment order as the card-payment screens fill it.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
}
