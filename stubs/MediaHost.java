/*
 * Stand-in for the media host that the players' sample playlists point at (res/values/arrays.xml),
 * which can't be had here: a small HTTP server on localhost that serves short audio files that it
 * generates (one tone each, as WAV) and the radio stations' playlists, whose streams are such
 * files too.
 *
 * Run: java stubs/MediaHost.java [port]   (port 8080 by default, as the playlists expect)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MediaHost {

    private static final Map<String, Integer> TONES = Map.of(
            "opening", 440, "ending", 494, "insert_song", 523, "character_song", 587,
            "anime_radio", 659, "anisong_radio", 698);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String base = "http://localhost:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TONES.forEach((name, hertz) -> serve(server, "/" + name + ".wav", "audio/wav", wav(hertz)));
        serve(server, "/anime_radio.pls", "audio/x-scpls",
                ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "anime_radio.wav\nTitle1=Anime Radio\n")
                        .getBytes(StandardCharsets.UTF_8));
        serve(server, "/anisong_radio.m3u", "audio/x-mpegurl",
                ("#EXTM3U\n#EXTINF:-1,Anisong Radio\n" + base + "anisong_radio.wav\n").getBytes(StandardCharsets.UTF_8));
        server.start();
        System.out.println("Media host serving " + base);
    }

    private static void serve(HttpServer server, String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Two seconds of a sine tone: 16-bit mono PCM at 8 kHz.
     */
    private static byte[] wav(int hertz) {
        int rate = 8000;
        int samples = rate * 2;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (Math.sin(2 * Math.PI * hertz * i / rate) * 12000));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(data.array());
        return out.toByteArray();
    }
}
