// A stand-in for the game's score server (not the server itself), to try the online jobs on
// this machine. It listens on 127.0.0.1 only, keeps what it receives in memory, logs one line a
// request and never grants a code: the code is a licence.
//
// Start: java stubs/ScoreServer.java PORT, and give the game "Score-Server: http://127.0.0.1:PORT/score"
//
// A request (NetConnection) is a POST: one byte with the type, then the body. The answer is one
// byte with the result code, as GameCanvas.handleNetResponse reads it:
//   0 score (mode, device id, 5, game id, version, score, level): 1, refused, no code was granted
//   1 session report (device id, game id, play time, three flags): stored, 0
//   2 code check (the code's letters): 5, the code is refused
//   3 code request (no body): 0, so the game asks for the code
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    // What was received, one line a request
    static final List<String> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String line;
            int result = 1;
            try {
                line = read(body);
                if (body[0] == 1 || body[0] == 3) {
                    result = 0;
                } else if (body[0] == 2) {
                    result = 5;
                }
            } catch (IOException | RuntimeException e) {
                line = "bad request of " + body.length + " bytes";
            }
            received.add(line);
            System.out.println(line + " -> " + result);
            exchange.sendResponseHeaders(200, 1);
            OutputStream out = exchange.getResponseBody();
            out.write(result);
            out.close();
        });
        server.start();
        System.out.println("stand-in score server listening on 127.0.0.1:" + port);
    }

    // The request as one line
    static String read(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 1, body.length - 1));
        switch (body[0]) {
            case 0:
                String score = "score mode " + in.readByte() + " device " + Long.toHexString(in.readLong());
                in.readByte();
                return score + " game '" + in.readUTF() + "' version " + in.readUTF()
                        + " score " + in.readInt() + " level " + in.readInt();
            case 1:
                return "session device " + Long.toHexString(in.readLong()) + " game '" + in.readUTF()
                        + "' time " + in.readLong() + " flags " + in.readByte() + in.readByte() + in.readByte();
            case 2:
                return "code check " + new String(body, 1, body.length - 1, "UTF-8");
            case 3:
                return "code request";
            default:
                return "unknown type " + body[0];
        }
    }
}
