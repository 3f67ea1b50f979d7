// Stand-in for the Cylalix card-reader SDK (outside code): the reader's API object.
package com.cylalix.mpos.api;

public class DeviceApi {
}
