/*
 * Stand-in for the Wearable API's MessageEvent (the wearable link needs Google Play services and a
 * watch): a message path and its payload.
 */
package com.google.android.gms.wearable;

public class MessageEvent {

    private final String path;
    private final byte[] data;

    public MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
