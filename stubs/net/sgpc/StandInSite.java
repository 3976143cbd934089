/*
 * Stand-in for the Hukamnama web site www.old.sgpc.net, which these machines can't reach.
 * It listens on port 80 of this machine (stubs/hosts points the site's name here), answers
 * GET /hukumnama/sgpconlinehukamnama.asp with the bytes of the page file it is given, other
 * paths with 404, and closes each connection after its answer.
 */
package net.sgpc;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInSite implements Closeable
{
    public final AtomicInteger requests = new AtomicInteger();
    private final ServerSocket server = new ServerSocket(80);
    private final byte[] page;

    public StandInSite(Path page) throws IOException
    {
        this.page = Files.readAllBytes(page);
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve()
    {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                    // skip the request's headers
                }
                requests.incrementAndGet();
                boolean found = request != null && request.startsWith("GET /hukumnama/sgpconlinehukamnama.asp ");
                byte[] body = found ? page : "Not Found".getBytes(StandardCharsets.ISO_8859_1);
                String head = (found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/html\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        server.close();
    }
}
