/*
 * A sample method that makes one call of each network kind the plugin hooks: URL streams and
 * connections, OkHttp client building, WebSockets and server-sent events, in the order the test
 * expects.
 */
package sample;

import java.io.IOException;
import java.net.URL;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

public class Network {
    Object fetch(URL url, OkHttpClient client, Request request, WebSocketListener ws, EventSourceListener es)
            throws IOException {
        url.openStream();
        url.openConnection();
        url.getContent();
        new OkHttpClient.Builder().build();
        client.newWebSocket(request, ws);
        return EventSources.createFactory(client).newEventSource(request, es);
    }
}
