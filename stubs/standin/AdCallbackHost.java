/*
 * Stand-in for the ad networks' install callback host `adcallback.example` (http), named by the
 * callback URLs of stubs/standin/adconfig/common/networks.json: it keeps each call it gets (path and
 * query, as sent) and answers 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdCallbackHost {

	public static final String NAME = "adcallback.example";
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void register() throws IOException {
		StandInServer.host(NAME, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				calls.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
				StandInServer.respond(exchange, 200, "{\"status\":\"ok\"}");
			}
		});
	}
}
