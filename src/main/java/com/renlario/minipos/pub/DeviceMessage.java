/*
 * Subtype of BaseMessage that adds no fields or behavior of its own.
 */
package com.renlario.minipos.pub;

public class DeviceMessage extends BaseMessage {
}
