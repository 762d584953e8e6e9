/*
 * Stand-in for the installer's three download servers (mirror1.example, mirror2.example and
 * downloads.example), which cannot be reached from here. One HTTPS server on 127.0.0.1:443 serves
 * every request path from under FOLDER; a missing file gets 404.
 *
 * Start (as root, port 443): java stubs/MirrorServer.java FOLDER
 * The installer is pointed at it with -Djdk.net.hosts.file=stubs/hosts and trusts its certificate
 * with -Djavax.net.ssl.trustStore=target/mirror.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MirrorServer
{
	private static final File KEYSTORE = new File("target/mirror.p12");
	private static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(final String[] args) throws Exception
	{
		final Path root = Path.of(args[0]);
		if (!KEYSTORE.exists()) makeKeystore();

		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(KEYSTORE, PASSWORD), PASSWORD);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> serve(exchange, root.resolve(exchange.getRequestURI().getPath().substring(1))));
		server.start();
		System.out.println("MirrorServer: https://127.0.0.1:443/ serves " + root.toAbsolutePath());
	}

	private static void serve(final HttpExchange exchange, final Path file) throws IOException
	{
		if (!Files.isRegularFile(file))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// The installer writes only as many bytes as Content-Length declares
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream body = exchange.getResponseBody())
		{
			Files.copy(file, body);
		}
	}

	// Self-signed certificate valid for the three names, made once with the JDK's keytool
	private static void makeKeystore() throws IOException, InterruptedException
	{
		KEYSTORE.getParentFile().mkdirs();
		final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "mirror", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=mirror1.example", "-ext", "SAN=dns:mirror1.example,dns:mirror2.example,dns:downloads.example",
				"-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(), "-storepass", new String(PASSWORD))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) throw new IOException("keytool failed");
	}
}
