// Stand-in of the update server: serves the files of one folder (the update manifest and its
// packages) over HTTP on this machine only (localhost).
package com.obletra.localupdates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalUpdateServer {

	private final HttpServer server;
	private final File root;

	// port 0 picks a free port
	public LocalUpdateServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(null);
	}

	public LocalUpdateServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// the address of the manifest ("manifest.json" in the folder)
	public String manifestUrl() {
		return "http://localhost:" + port() + "/manifest.json";
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			File f = new File(root, path).getCanonicalFile();
			// only files inside the folder are served
			if (!"GET".equals(ex.getRequestMethod()) || !f.getPath().startsWith(root.getPath()) || !f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type",
					f.getName().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
			ex.sendResponseHeaders(200, f.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(f.toPath(), out);
			}
		} finally {
			ex.close();
		}
	}

	// java ... com.obletra.localupdates.LocalUpdateServer <folder> [port]
	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "updates-server");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		LocalUpdateServer s = new LocalUpdateServer(dir, port).start();
		System.out.println(s.manifestUrl());
	}
}
