/*
 * Starts a TokenServer on a free local port and sends five GET /users calls through a
 * ThrottledExecutionMediator that authenticates with the server's API token, printing each status
 * and time taken. It then builds a second mediator that uses OAuth2 over the server's attributes
 * and sends one POST /orders with a JSON body. It prints the status, the body and the keys the
 * authentication wrote to the state map, then stops the server.
 */
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.mediator.ThrottledExecutionMediator;
import stubs.TokenServer;

import java.net.URL;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the stand-in web service with an API token, then with OAuth2.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        final TokenServer server = new TokenServer();
        // The server takes the credential after the first space of the Authorization value, so
        // "SSWS api-token" is accepted as the API token.
        final Map<String, Object> attributes = new HashMap<>(Map.of("apiToken", "SSWS " + TokenServer.API_TOKEN));
        final ThrottledExecutionMediator mediator = new ThrottledExecutionMediator(attributes);
        mediator.initialize(new URL(server.url()), null, null, null, new ApiTokenAuthentication(attributes, new HashMap<>()));
        // Five calls exceed TokenServer.LIMIT of three a second, so later calls may take longer.
        for (int call = 0; call < 5; call++) {
            final long start = System.currentTimeMillis();
            final int status = mediator.execute("GET", "/users", null).statusCode();
            System.out.println("API token call: " + status + " in " + (System.currentTimeMillis() - start) + " ms");
        }
        final Map<String, Object> oauthAttributes = server.attributes();
        final Map<String, Object> state = new HashMap<>();
        final ThrottledExecutionMediator oauthMediator = new ThrottledExecutionMediator(oauthAttributes);
        oauthMediator.initialize(new URL(server.url()), null, null, null, new OAuth2Authentication(oauthAttributes, state, null, null, null));
        final HttpResponse<String> response = oauthMediator.execute("POST", "/orders", "{\"item\":1}");
        System.out.println("OAuth2 call: " + response.statusCode() + " " + response.body() + ", state keys: " + state.keySet());
        server.stop();
    }
}
