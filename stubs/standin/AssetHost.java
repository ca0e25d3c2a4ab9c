/*
 * Stand-in for the asset host `assets.example` (https and http): the game's file store that serves
 * the coop campaign json, its plist and sprite, notification pictures and other files by path from
 * one folder, stubs/standin/assets (or -Dstandin.assets). A path with no file answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AssetHost {

	public static final String NAME = "assets.example";

	public static void register() throws IOException {
		final File root = new File(System.getProperty("standin.assets", "stubs/standin/assets"));
		StandInServer.host(NAME, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
					StandInServer.respond(exchange, 404, "");
					return;
				}
				String type = file.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
				StandInServer.respond(exchange, 200, type, Files.readAllBytes(file.toPath()));
			}
		});
	}
}
