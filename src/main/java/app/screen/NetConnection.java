package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

// SKELETON: to be completed by issue "Online"
public final class NetConnection implements Runnable {
    public int type;
    public ByteArrayOutputStream request;
    public ByteArrayInputStream response;
    public HttpConnection connection;
    public int resultCode = -1;

    public NetConnection(int type, ByteArrayOutputStream request) {
        this.type = type;
        this.request = request;
    }

    public void run() {
    }

    public static void init() {
    }

    public static void writeDeviceId(DataOutputStream dos) throws IOException {
    }

    public static void reportSession(long playTime, int a, int b, int c) {
    }
}
