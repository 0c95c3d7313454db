/*
 * Stand-in for Play 2.2's Java WS client (Play 2.2 is not served on Maven Central): the members
 * that the back end calls, doing real HTTP through the JDK's java.net.http client. Query
 * parameters are URL-encoded, as Play did.
 */
package play.libs;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

public class WS {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static WSRequestHolder url(String url) {
        return new WSRequestHolder(url);
    }

    /**
     * Sends the request; the future completes with the response, or fails with the I/O error.
     * Also used by the Scala API's stand-in.
     */
    public static scala.concurrent.Future<HttpResponse<String>> execute(HttpRequest request) {
        final scala.concurrent.Promise<HttpResponse<String>> promise = akka.dispatch.Futures.promise();
        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete(new BiConsumer<HttpResponse<String>, Throwable>() {
                    @Override
                    public void accept(HttpResponse<String> response, Throwable throwable) {
                        if (throwable != null) {
                            promise.failure(throwable);
                        } else {
                            promise.success(response);
                        }
                    }
                });
        return promise.future();
    }

    public static class WSRequestHolder {

        private final StringBuilder url;
        private boolean hasQuery;
        private String contentType;

        WSRequestHolder(String url) {
            this.url = new StringBuilder(url);
            this.hasQuery = url.contains("?");
        }

        public WSRequestHolder setQueryParameter(String name, String value) {
            url.append(hasQuery ? '&' : '?');
            url.append(URLEncoder.encode(name, StandardCharsets.UTF_8));
            url.append('=');
            url.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            hasQuery = true;
            return this;
        }

        public WSRequestHolder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public F.Promise<Response> get() {
            return send(HttpRequest.newBuilder(URI.create(url.toString())).GET());
        }

        public F.Promise<Response> post(String body) {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.toString()))
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            return send(builder);
        }

        private F.Promise<Response> send(HttpRequest.Builder builder) {
            return new F.Promise<>(execute(builder.build()).map(new akka.dispatch.Mapper<HttpResponse<String>, Response>() {
                @Override
                public Response apply(HttpResponse<String> response) {
                    return new Response(response.statusCode(), response.body());
                }
            }, akka.dispatch.ExecutionContexts.global()));
        }
    }

    /**
     * Keeps only the status code and body text; Play's Response also offers the status text,
     * headers and JSON or XML parsing, none of which exist in this stub.
     */
    public static class Response {

        private final int status;
        private final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }
}
