/*
 * Runs the installer: main reads the flags, optionally opens a Swing window that takes over
 * System.out, System.err and System.in, sizes the shared download buffer, then calls
 * LaplongeInstaller.install until it succeeds or the user declines a retry. In window mode,
 * printed text is queued to the window through printOutput, and each line entered in the input
 * field goes through a pipe to the Scanner that main reads from.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public final class Installer implements ActionListener, FocusListener
{
	public static ByteBuffer directBuffer;
	public static ExecutorService downloadExecutor;
	/**
	 * Set in main before any download; FileDownloader.transferToFile uses it as the largest byte
	 * count per transferFrom call.
	 */
	public static int bufferSize;
	static final AttributeSet errorStyle = StyleContext.getDefaultStyleContext().addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.RED);

	private final JTextField inputField;
	final StyledDocument document;

	private final PrintWriter writer;
	private boolean placeholderShown = true;

	public static void main(final String[] args) throws InterruptedException, URISyntaxException
	{
		bufferSize = -1;
		boolean enableGUI = true;
		
		String mcDir = null;
		
		for (int i = 0; i < args.length; ++i)
		{
			final String arg;
			if ((arg = args[i]).charAt(0) != '-')continue;
			final String argName;
			if ((argName = arg.substring(1)).equalsIgnoreCase("buffer")) try
			{
				// The value token is consumed by ++i even when parsing fails, so "-buffer abc"
				// leaves bufferSize at -1 and skips "abc".
				if (i + 1 < args.length) bufferSize = Integer.parseInt(args[++i]);
			} catch (final NumberFormatException e)
			{
			} else if (argName.equalsIgnoreCase("mcDir"))
			{
				if (i + 1 < args.length) mcDir = args[++i];
			} else if (argName.equalsIgnoreCase("nogui"))
			{
				enableGUI = false;
			}

		}

		// The window is built before the probe and the install so that everything they print
		// already goes to it.
		if (enableGUI) new Installer();
		if (bufferSize <= 0){
			// Only an explicit "-buffer 0" announces the measured size; the default of -1 measures
			// silently.
			final boolean notify = bufferSize == 0;
			bufferSize = new BufferSizeProbe(new PipedOutputStream()).measure();
			if(notify)System.err.println("Génération de buffers de "+bufferSize +" octets");
		}

		directBuffer = ByteBuffer.allocateDirect(bufferSize);

		final Scanner scanner = new Scanner(System.in);
		final File parentFile = new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		System.err.println("Dossier du logiciel: " + parentFile.getPath());
		final LaplongeInstaller installer = new LaplongeInstaller(scanner, parentFile);
		boolean retry;
		while (true)
		{
			// A new pool is created for every attempt because the previous one was shut down after
			// the failed attempt and cannot accept new tasks.
			downloadExecutor = Executors.newFixedThreadPool(3); // Pour obtenir trois fils parallèles maximum
			if (installer.install(mcDir)) break; // Tout s'est déroulé sans problème, on s'arrête

			System.out.println("Désirez-vous recommencer l'installation? Oui/Non");
			// Only "Oui", in any letter case, starts another attempt; any other answer ends the
			// loop.
			retry = scanner.nextLine().equalsIgnoreCase("Oui");

			if (!retry) break;
			System.out.println("Réinitialisation en cours...");
			shutdownExecutor();
		}

		FileDownloader.closeQuietly(scanner);
		directBuffer = null; //Violence inutile & explicite du Garbage Collector 
		shutdownExecutor();
		downloadExecutor = null; 

		System.out.println("FERMETURE AUTOMATIQUE DANS 10 SECONDES");
		Thread.sleep(10000);
		System.exit(0);
	}

	private static void shutdownExecutor() throws InterruptedException
	{
		downloadExecutor.shutdown();
		// With Long.MAX_VALUE nanoseconds this in practice waits until every queued download has
		// finished.
		downloadExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	}

	private Installer()
	{
		final JFrame frame = new JFrame("LaplongeInstaller");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final Dimension dimension = new Dimension(screenSize.width / 2, screenSize.height / 2);
		// Half the screen in each dimension, offset by a quarter, so the window is centred; a
		// 1920x1080 screen gives a 960x540 window at (480, 270).
		frame.setBounds(dimension.width / 2, dimension.height / 2, dimension.width, dimension.height);

		inputField = new JTextField();
		inputField.addActionListener(this);
		inputField.addFocusListener(this);
		// The field is still empty here, so this sets placeholderShown and shows the placeholder
		// text.
		focusLost(null); // Mettons le placeholder

		final JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		// Assigned before the print streams are created below, since their output ends up in this
		// document.
		document = textPane.getStyledDocument();

		final Container contentPane = frame.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(new JScrollPane(textPane), BorderLayout.CENTER);
		contentPane.add(inputField,BorderLayout.SOUTH);

		URL resource;
		if ((resource = getClass().getResource("f.png")) != null) frame.setIconImage(new ImageIcon(resource).getImage()); // Récupérons l'icône de la fenêtre

		frame.setVisible(true);

		//Capturons les flux d'entrée-sortie et rerouttons le dans la fenêtre graphique
		System.setOut(createPrintStream(false));
		System.setErr(createPrintStream(true));

		//Faisons pareil pour les saisies utilisateurs
		final PipedInputStream inputStream;
		// The pipe replaces the keyboard: text sent through writer is what a Scanner on System.in
		// reads.
		System.setIn(inputStream = new PipedInputStream());

		PipedOutputStream outputStream = null;
		try{
			outputStream = new PipedOutputStream(inputStream);
		}catch(final IOException e){
		}

		// Auto-flush makes each println reach the pipe at once, so a waiting nextLine returns as
		// soon as Enter is pressed.
		writer = new PrintWriter(outputStream, true);
	}

	private PrintStream createPrintStream(final boolean error)
	{
		return new PrintStream(new ConsoleOutputStream(this, error), true);
	}

	final void printOutput(boolean isError, String output)
	{
		// Deferred with invokeLater so the styled document is changed only on the Swing event
		// thread, whichever thread printed.
		SwingUtilities.invokeLater(new AppendTask(this, output, isError));
	}

	@Override
	public final void actionPerformed(final ActionEvent actionEvent)
	{
		writer.println(inputField.getText());
		inputField.setText(null);
	}

	@Override
	public final void focusGained(final FocusEvent focusEvent)
	{
		// Clearing only when the placeholder is shown keeps text the user typed before leaving the
		// field.
		if (placeholderShown) inputField.setText(null); // Effaçons le placeholder
	}

	@Override
	public final void focusLost(final FocusEvent focusEvent)
	{
		placeholderShown = inputField.getText().isEmpty(); // Est-ce que des caractères ont été entrés?
		if (placeholderShown) inputField.setText("Utilisez cette ligne pour entrer vos réponses"); // Non? Affichons le placeholder
	}
}
