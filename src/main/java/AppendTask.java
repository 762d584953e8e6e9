import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Appends printed text at the end of the console window's document, in red for standard error.
 */
public final class AppendTask implements Runnable
{
	private final Installer installer;
	private final String output;
	private final boolean isError;
	public AppendTask(final Installer installer, final String output, final boolean isError)
	{
		this.installer = installer;
		this.output = output;
		this.isError = isError;
	}

	@Override
	public final void run()
	{
		final StyledDocument document = installer.document;
		try
		{
			document.insertString(document.getLength(), output, isError ? Installer.errorStyle : null);
		} catch (final BadLocationException e)
		{
			// The end of the document is always a valid place
		}
	}
}
