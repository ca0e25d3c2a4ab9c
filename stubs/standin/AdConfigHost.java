/*
 * Stand-in for the ad-network config host `adconfig.example` (http): it serves the config files by
 * path from one folder, stubs/standin/adconfig (or -Dstandin.adconfig); common/networks.json names
 * each ad network, its callback URL and how the install referrer's parameters map to the callback's.
 * A path with no file answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AdConfigHost {

	public static final String NAME = "adconfig.example";

	public static void register() throws IOException {
		final File root = new File(System.getProperty("standin.adconfig", "stubs/standin/adconfig"));
		StandInServer.host(NAME, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					StandInServer.respond(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
				} else {
					StandInServer.respond(exchange, 404, "");
				}
			}
		});
	}
}
