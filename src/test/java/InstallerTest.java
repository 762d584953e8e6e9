/*
 * Checks the two ways Installer talks to a user. The first test builds an Installer by reflection,
 * prints to System.out and System.err, then reads the window's document and input field to check
 * the text, its colour and that a typed answer reaches a Scanner on System.in. The second copies
 * the folder holding Installer into a path with spaces and runs main in a child JVM without a
 * display, feeding answers and checking what it prints.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console window (run under Xvfb) and the terminal mode of Installer.main.
 */
class InstallerTest
{
	private static final String PLACEHOLDER = "Utilisez cette ligne pour entrer vos réponses";

	@Test
	void consoleWindowShowsOutputAndFeedsInput() throws Exception
	{
		// Saved first because building the Installer is expected to replace these three streams;
		// the finally block puts them back.
		final PrintStream out = System.out, err = System.err;
		final InputStream in = System.in;
		try
		{
			// Built as main builds it, before the Scanner on System.in
			final Constructor<Installer> constructor = Installer.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			final Installer installer = constructor.newInstance();
			final Field fieldField = Installer.class.getDeclaredField("inputField");
			fieldField.setAccessible(true);
			final JTextField field = (JTextField) fieldField.get(installer);
			final Scanner scanner = new Scanner(System.in);

			System.out.println("sortie");
			System.err.println("erreur");
			// An empty task waited for on the event thread returns only after tasks queued before
			// it, so text queued by the prints is in the document.
			SwingUtilities.invokeAndWait(() -> {});
			final StyledDocument document = installer.document;
			assertEquals("sortie\nerreur\n", document.getText(0, document.getLength()));
			assertNotEquals(Color.RED, StyleConstants.getForeground(document.getCharacterElement(0).getAttributes()));
			// Offset 7 is the first character after "sortie\n" (six letters and a newline), so the
			// err line must be red and the out line not.
			assertEquals(Color.RED, StyleConstants.getForeground(document.getCharacterElement(7).getAttributes()));

			// Gains focus, types, fires the action as Enter would, then loses focus; the answer
			// must arrive as a line on System.in and the placeholder return.
			SwingUtilities.invokeAndWait(() -> {
				installer.focusGained(null);
				field.setText("Oui");
				field.postActionEvent();
				installer.focusLost(null);
			});
			assertEquals("Oui", scanner.nextLine());
			assertEquals(PLACEHOLDER, field.getText());
		} finally
		{
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
			for (final Frame frame : Frame.getFrames()) frame.dispose();
		}
	}

	@Test
	void mainRunsInTerminalWithoutDisplay(@TempDir final Path minecraft) throws Exception
	{
		// The classes are run from a folder whose path holds spaces
		final Path classes = Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		final Path copy = Files.createDirectories(minecraft.resolve("dossier du logiciel")).resolve("classes");
		try (Stream<Path> files = Files.walk(classes))
		{
			// Files.walk lists the root first, and copying it, with relativize giving an empty
			// path, makes the classes folder; each folder comes before its files.
			for (final Path file : (Iterable<Path>) files::iterator) Files.copy(file, copy.resolve(classes.relativize(file).toString()));
		}
		final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", copy.toString(),
				"Installer", "-nogui", "-buffer", "0", "-mcDir", minecraft.toString()).redirectErrorStream(true);
		builder.environment().remove("DISPLAY");
		final Process process = builder.start();
		try (OutputStream answers = process.getOutputStream())
		{
			answers.write("Oui\nNon\n".getBytes(StandardCharsets.UTF_8));
		}
		// Read to the end before waitFor so the child never blocks on a full pipe; the text serves
		// as each assert's message.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		// The test expects -buffer 0 to end in 8192-byte buffers, the default array size of a
		// BufferedOutputStream.
		assertTrue(output.contains("Génération de buffers de 8192 octets"), output);
		assertTrue(output.contains("Dossier du logiciel: " + copy.getParent()), output);
		assertTrue(output.contains("ne contient pas le dossier \"versions\""), output);
		assertTrue(output.contains("Désirez-vous recommencer l'installation?"), output);
	}
}
