/*
 * Runs LaplongeInstaller.install end to end against a local HTTPS server process that serves a
 * temporary folder holding the pack, mod and laplib archives and a settings file built from their
 * hashes. The server and served folder are static and shared by every test; withoutServedFile
 * moves one file aside for a single run. Each test builds a small game folder with a vanilla
 * 1.12.2 jar and json, runs install with scripted answers while capturing what it prints, then
 * checks the result, the printed messages and the files written.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each install job through the stand-in of stubs/MirrorServer.java, on a small Minecraft folder.
 */
class LaplongeInstallerTest
{
	/**
	 * The version name the tests expect the built folder, jar and json to carry; it ends with the
	 * suffix line of the served settings.
	 */
	private static final String VERSION = "laplongemod-test";
	private static final String DOWNLOADS = "{\"client\": {\"sha1\": \"0f27\", \"size\": 10180113, \"url\": \"https://x/client.jar\"}, "
			+ "\"server\": {\"sha1\": \"886f\", \"size\": 30222121, \"url\": \"https://x/server.jar\"}, "
			+ "\"server_mappings\": {\"sha1\": \"e2c5\", \"size\": 4277925, \"url\": \"https://x/server.txt\"}}";
	/**
	 * The vanilla version json; the built json must equal it after four replacements made in
	 * freshInstallBuildsModdedVersion.
	 */
	private static final String JSON = "{\"assetIndex\": {\"id\": \"1.12\", \"sha1\": \"98c9\", \"size\": 143, \"url\": \"https://x/1.12.json\", \"totalSize\": 129}, "
			+ "\"assets\": \"1.12\", \"downloads\": " + DOWNLOADS + ", \"id\": \"1.12.2\", "
			+ "\"libraries\": [{\"name\": \"com.mojang:patchy:1.1\", \"downloads\": {\"artifact\": {\"size\": 15817, \"sha1\": \"aef6\", "
			+ "\"path\": \"com/mojang/patchy/1.1/patchy-1.1.jar\", \"url\": \"https://x/patchy-1.1.jar\"}}}, "
			+ "{\"name\": \"oshi-project:oshi-core:1.1\", \"downloads\": {\"artifact\": {\"size\": 30973, \"sha1\": \"9ddf\", "
			+ "\"path\": \"oshi-project/oshi-core/1.1/oshi-core-1.1.jar\", \"url\": \"https://x/oshi-core-1.1.jar\"}}}], "
			+ "\"mainClass\": \"net.minecraft.client.main.Main\", \"releaseTime\": \"2017-09-18T08:39:46+00:00\", "
			+ "\"time\": \"2017-09-18T08:39:46+00:00\", \"type\": \"release\"}";

	/**
	 * Static so the one server started in startServer serves the same folder to every test;
	 * request paths map to files under it.
	 */
	@TempDir
	static Path served;
	private static Process server;
	private static byte[] pack, mod, laplib;

	@BeforeAll
	static void startServer() throws Exception
	{
		pack = zip("assets/minecraft/a.png", "pack asset", "pack.mcmeta", "pack meta");
		mod = zip("net/minecraft/client/Main.class", "mod class");
		laplib = zip("be/laplonge/Lib.class", "laplib class");
		Files.write(Files.createDirectories(served.resolve("files")).resolve("LaplongePack.zip"), pack);
		Files.write(served.resolve("files/LaplongeMod.zip"), mod);
		Files.write(Files.createDirectories(served.resolve("library")).resolve("LaplongeLibrary.jar"), laplib);
		// Written in the order ParamLoader.call reads it; the hashes come from the served bytes,
		// so every download passes its check.
		Files.writeString(served.resolve("files/installSettings.txt"),
				sha1(pack) + "\n" + sha1(mod) + "\n" + sha1(laplib) + "\n2020-01-02T03:04:05\n-test\n1.12.2\n1.0\n");
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/MirrorServer.java", served.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, which it does only after start, so no
		// request is sent before it listens.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("MirrorServer"));
	}

	@AfterAll
	static void stopServer()
	{
		server.destroy();
	}

	@ParameterizedTest
	@ValueSource(ints = {8192, 64})
	void freshInstallBuildsModdedVersion(final int bufferSize, @TempDir final Path dir) throws Exception
	{
		final Path minecraft = minecraft(dir);
		install(dir, minecraft, bufferSize, true, "Oui");
		final Path built = minecraft.resolve("versions/" + VERSION + "/" + VERSION + ".jar");
		final byte[] jar = Files.readAllBytes(built);
		// Vanilla holds a manifest, Main.class, a.png and b.png; the mod replaces Main.class, the
		// pack replaces a.png, b.png stays, and neither the manifest nor pack.mcmeta may remain.
		assertEquals(Map.of("net/minecraft/client/Main.class", "mod class", "assets/minecraft/a.png", "pack asset",
				"assets/minecraft/b.png", "vanilla asset"), entries(jar));
		final String json = Files.readString(built.resolveSibling(VERSION + ".json"));
		// The time field must be freshly written in this form and differ from the vanilla one; the
		// comparison below puts the vanilla time back first.
		assertTrue(json.matches(".*\"time\": \"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+00:00\".*") && !json.contains("\"time\": \"2017"), json);
		// Expected json: downloads reduced to a client entry with the built jar's hash and size,
		// the version id changed (the asset index id "1.12" does not match), laplib put first in
		// the libraries list, and the release time taken from the settings with +00:00 added.
		assertEquals(JSON.replace(DOWNLOADS, "{\"client\": {\"sha1\": \"" + sha1(jar) + "\", \"size\": " + jar.length + ", \"url\": \"\"}}")
				.replace("\"id\": \"1.12.2\"", "\"id\": \"" + VERSION + "\"")
				.replace("[{", "[{\"name\": \"be.laplonge:laplib:1.0\", \"downloads\": {\"artifact\": {\"size\": " + laplib.length + ", \"sha1\": \""
						+ sha1(laplib) + "\", \"path\": \"be/laplonge/laplib/1.0/laplib-1.0.jar\", \"url\": \"\"}}},{")
				.replace("\"releaseTime\": \"2017-09-18T08:39:46+00:00\"", "\"releaseTime\": \"2020-01-02T03:04:05+00:00\""),
				json.replaceFirst("\"time\": \"[^\"]*\"", "\"time\": \"2017-09-18T08:39:46+00:00\""));
		// The laplib archive must sit under libraries at the path built from the name
		// be.laplonge:laplib:1.0, byte for byte as served.
		assertArrayEquals(laplib, Files.readAllBytes(minecraft.resolve("libraries/be/laplonge/laplib/1.0/laplib-1.0.jar")));
	}

	@Test
	void downloadRunsToTheEndOfTheStream(@TempDir final Path dir) throws Exception
	{
		// With 4-byte reads the ten bytes arrive as 4, 4 and 2, so the loop must go on until the
		// channel reports its end.
		Installer.bufferSize = 4;
		final byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
		// No declared length, as in a chunked response
		FileDownloader.transferToFile(Channels.newChannel(new ByteArrayInputStream(data)), dir.resolve("a").toFile(), -1);
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("a")));
		// The connection closes before the declared length
		assertThrows(IOException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> FileDownloader.transferToFile(Channels.newChannel(new ByteArrayInputStream(data)), dir.resolve("b").toFile(), 11)));
	}

	@Test
	void rerunKeepsCheckedFilesAndRebuildsAfterChangedPack(@TempDir final Path dir) throws Exception
	{
		final Path minecraft = minecraft(dir);
		install(dir, minecraft, 8192, true, "Oui");

		// The archives kept in lapInstaller from the first run must pass their checks, so nothing
		// is downloaded and install reports the mod as present and returns false.
		String output = install(dir, minecraft, 8192, false, "Oui", "Non", "Non", "Oui");
		assertFalse(output.contains("Lancement du téléchargement"), output);
		assertTrue(output.contains("Le mod est DEJA installé pour ce launcher!"), output);

		final Path keptPack = dir.resolve("lapInstaller/LaplongePack.zip");
		// One appended byte changes the kept pack's hash, and deleting the built version forces a
		// new build.
		Files.write(keptPack, new byte[]{1}, StandardOpenOption.APPEND);
		delete(minecraft.resolve("versions/" + VERSION));
		output = install(dir, minecraft, 8192, true, "Oui", "Non");
		assertTrue(output.contains("Ancienne version incorrecte") && output.contains("cette copie est obsolète"), output);
		// The kept pack must have been replaced by the served bytes.
		assertArrayEquals(pack, Files.readAllBytes(keptPack));
		assertTrue(Files.exists(minecraft.resolve("versions/" + VERSION + "/" + VERSION + ".json")));
	}

	@Test
	void errorsStopTheInstall(@TempDir final Path dir) throws Exception
	{
		final Path minecraft = minecraft(dir.resolve("mc"));
		// Each run uses its own parent folder, so no archive kept by an earlier run is reused.
		assertTrue(install(dir.resolve("a"), Files.createDirectories(dir.resolve("empty")), 8192, false, "Oui")
				.contains("ne contient pas le dossier \"versions\""));
		delete(minecraft.resolve("versions/1.12.2"));
		assertTrue(install(dir.resolve("b"), minecraft, 8192, false, "Oui").contains("Vous ne disposez pas de la version 1.12.2"));
		// Rewrites the vanilla version deleted above before the download errors are tried.
		minecraft(minecraft);

		// With the file moved away the server answers 404, so the settings download fails.
		assertTrue(withoutServedFile("files/installSettings.txt", () -> install(dir.resolve("c"), minecraft, 8192, false, "Oui"))
				.contains("Les paramètres n'ont pas pu être téléchargés"));
		assertTrue(withoutServedFile("files/LaplongePack.zip", () -> install(dir.resolve("d"), minecraft, 8192, false, "Oui"))
				.contains("Une erreur a interrompu le téléchargement"));
		// Answering "Non" makes install return true without building the version folder.
		install(dir.resolve("e"), minecraft, 8192, true, "Non");
		assertFalse(Files.exists(minecraft.resolve("versions/" + VERSION)));
	}

	/**
	 * Lets a lambda that throws any exception run between the move and the restore.
	 */
	private interface Job
	{
		String run() throws Exception;
	}

	private static String withoutServedFile(final String name, final Job job) throws Exception
	{
		final Path file = served.resolve(name), away = served.resolve(name + ".away");
		Files.move(file, away);
		try
		{
			return job.run();
		} finally
		{
			// Restored in finally so later tests find the file even when the job throws.
			Files.move(away, file);
		}
	}

	/** Runs one install as Installer.main does, and returns what it printed. */
	private static String install(final Path parent, final Path minecraft, final int bufferSize, final boolean expected, final String... answers) throws Exception
	{
		// Sets the static state install relies on; a new executor is needed each time because the
		// previous one is shut down below.
		Installer.bufferSize = bufferSize;
		Installer.directBuffer = ByteBuffer.allocateDirect(bufferSize);
		Installer.downloadExecutor = Executors.newFixedThreadPool(3);
		final PrintStream out = System.out, err = System.err;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams share one autoflushing UTF-8 capture, so out and err text stay in the order
		// printed.
		final PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		final boolean result;
		try
		{
			Files.createDirectories(parent);
			// Answers are joined by newlines with a trailing one, so the last answer is a complete
			// line for the Scanner.
			result = new LaplongeInstaller(new Scanner(String.join("\n", answers) + "\n"), parent.toFile()).install(minecraft.toString());
			// Waiting for the pool lets downloads submitted during install finish before the tests
			// read the files.
			Installer.downloadExecutor.shutdown();
			Installer.downloadExecutor.awaitTermination(1, TimeUnit.MINUTES);
		} finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		final String output = printed.toString(StandardCharsets.UTF_8);
		// Checked after the real streams are back, with the printed text as the failure message.
		assertEquals(expected, result, output);
		return output;
	}

	/** A Minecraft folder with libraries/ and vanilla version 1.12.2. */
	private static Path minecraft(final Path dir) throws IOException
	{
		Files.createDirectories(dir.resolve("libraries"));
		final Path version = Files.createDirectories(dir.resolve("versions/1.12.2"));
		// The manifest entry lets the tests check it does not reach the built jar.
		Files.write(version.resolve("1.12.2.jar"), zip("META-INF/MANIFEST.MF", "signature", "net/minecraft/client/Main.class", "vanilla class",
				"assets/minecraft/a.png", "vanilla asset a", "assets/minecraft/b.png", "vanilla asset"));
		Files.writeString(version.resolve("1.12.2.json"), JSON);
		return dir;
	}

	private static byte[] zip(final String... namesAndContents) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// Arguments come in name and content pairs, so their count must be even.
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> entries(final byte[] zipBytes) throws IOException
	{
		// Sorted by name; equality with Map.of compares entries regardless of order.
		final Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes)))
		{
			// readAllBytes on a ZipInputStream reads only the current entry.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	private static String sha1(final byte[] data) throws Exception
	{
		// Lowercase hex, the form written into the settings file and expected in the built json.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
	}

	private static void delete(final Path path) throws IOException
	{
		try (Stream<Path> paths = Files.walk(path))
		{
			// Reverse order deletes each file before the folder holding it; failed deletions are
			// ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
