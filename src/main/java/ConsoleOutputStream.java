import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of System.out or System.err and, on each flush, hands them as text to the
 * console window.
 */
public final class ConsoleOutputStream extends ByteArrayOutputStream
{
	private final Installer installer;
	private final boolean error;
	public ConsoleOutputStream(final Installer installer, final boolean error)
	{
		this.installer = installer;
		this.error = error;
	}

	@Override
	public final synchronized void flush()
	{
		// Le PrintStream encode avec le jeu de caractères par défaut
		installer.printOutput(error, toString());
		reset();
	}
}
