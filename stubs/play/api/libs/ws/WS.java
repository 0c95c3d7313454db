/*
 * Stand-in for Play 2.2's Scala WS client (play.api.libs.ws.WS; Play 2.2 is not served on Maven
 * Central): WS.url(url).get(), sending the URL as given, through the Java stand-in's HTTP client.
 */
package play.api.libs.ws;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class WS {

    public static WSRequestHolder url(String url) {
        return new WSRequestHolder(url);
    }

    /**
     * Only get(); Play's holder also has withHeaders, withQueryString and post.
     */
    public static class WSRequestHolder {

        private final String url;

        WSRequestHolder(String url) {
            this.url = url;
        }

        public scala.concurrent.Future<Response> get() {
            return play.libs.WS.execute(HttpRequest.newBuilder(URI.create(url)).GET().build())
                    .map(new akka.dispatch.Mapper<HttpResponse<String>, Response>() {
                        @Override
                        public Response apply(HttpResponse<String> response) {
                            return new Response(response.statusCode(), response.body());
                        }
                    }, akka.dispatch.ExecutionContexts.global());
        }
    }
}
