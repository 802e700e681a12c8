package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.pumpetplatform.Mid;

/**
 * One request to the score server, run in a thread of its own. It is an HTTP POST to the address
 * in the "Score-Server" setting: one byte with the type (0 score, 1 session report, 2 code check,
 * 3 code request), then the request body. The answer is one byte with the result code (0 done,
 * 1..6 as GameCanvas.handleNetResponse reads them), then the rest, left in response. A failed
 * connection leaves the result code at -1.
 */
public final class NetConnection implements Runnable {
    private int type;
    public ByteArrayOutputStream request;
    public ByteArrayInputStream response;
    public HttpConnection connection;
    public int resultCode = -1;

    // This device's id, made once and kept in the "device" record
    private static long deviceId = 0L;

    public NetConnection(int type, ByteArrayOutputStream request) {
        this.type = type;
        this.request = request;
    }

    public void run() {
        try {
            connection = (HttpConnection) Connector.open(Mid.instance.getAppProperty("Score-Server").trim());
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            out.write(type);
            out.write(request.toByteArray());
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                answer.write(buffer, 0, n);
            }
            in.close();
            byte[] data = answer.toByteArray();
            response = new ByteArrayInputStream(data, 1, data.length - 1);
            resultCode = data[0];
        } catch (Exception e) {
            // no setting, no server or no answer: a connection error
            resultCode = -1;
        }
    }

    public static void init() {
        if (deviceId != 0L) {
            return;
        }
        try {
            DataInputStream in = Mid.openRecord("device");
            if (in != null) {
                deviceId = in.readLong();
                return;
            }
            deviceId = new Random().nextLong();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new DataOutputStream(out).writeLong(deviceId);
            Mid.saveRecord("device", out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeDeviceId(DataOutputStream dos) throws IOException {
        dos.writeLong(deviceId);
    }

    // Send a session report (the device, the game, the play time and the three flags) in the
    // background; its answer is not shown
    public static void reportSession(long playTime, int a, int b, int c) {
        final NetConnection report = new NetConnection(1, new ByteArrayOutputStream());
        try {
            DataOutputStream dos = new DataOutputStream(report.request);
            init();
            writeDeviceId(dos);
            dos.write(Mid.toBytes(Mid.gameId));
            dos.writeLong(playTime);
            dos.writeByte(a);
            dos.writeByte(b);
            dos.writeByte(c);
        } catch (IOException e) {
            return;
        }
        new Thread() {
            public void run() {
                report.run();
                try {
                    if (report.connection != null) {
                        report.connection.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
