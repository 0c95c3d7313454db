/*
 * Stand-in for Play 2.2's play.api.libs.ws.Response: the status and body of an answer.
 */
package play.api.libs.ws;

/**
 * Only status and body; Play's Response also gives headers, json and xml.
 */
public class Response {

    private final int status;
    private final String body;

    Response(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public String body() {
        return body;
    }
}
