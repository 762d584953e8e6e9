import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.Callable;

/**
 * Downloads the installer's settings file from the first mirror and returns an Object[] of
 * {byte[][] hashes, String[] strings}. Any failure is thrown.
 */
public final class ParamLoader implements Callable
{
	private final String url;
	public ParamLoader(final String fileName)
	{
		this.url = "https://mirror1.example/files/" + fileName;
	}

	/**
	 * Lit le prochain morceau (au plus Installer.bufferSize octets) du canal et l'ajoute au texte
	 *
	 * @return false a la fin du flux
	 */
	public static boolean readChunk(final StringBuilder buffer, final ReadableByteChannel channel) throws IOException
	{
		// A buffer of its own: this runs on the download threads too, so the shared
		// Installer.directBuffer is not used.
		final ByteBuffer bytes = ByteBuffer.allocate(Installer.bufferSize);
		if (channel.read(bytes) == -1) return false;
		bytes.flip();
		buffer.append(StandardCharsets.UTF_8.decode(bytes));
		return true;
	}

	@Override
	public final Object call() throws IOException
	{
		final StringBuilder buffer = new StringBuilder();
		ReadableByteChannel channel = null;
		try
		{
			channel = Channels.newChannel(new URL(url).openStream());
			while (readChunk(buffer, channel));
		} finally
		{
			FileDownloader.closeQuietly(channel);
		}
		// Lines 0 to 2: SHA-1 of the pack, the mod and laplib. Lines 3 to 6: release time,
		// version-name suffix, vanilla version, laplib version.
		final String[] lines = buffer.toString().split("\\R");
		final byte[][] hashes = new byte[3][];
		for (int i = 0; i < hashes.length; ++i) hashes[i] = HexFormat.of().parseHex(lines[i].trim());
		final String[] strings = new String[4];
		for (int i = 0; i < strings.length; ++i) strings[i] = lines[hashes.length + i].trim();
		return new Object[]{hashes, strings};
	}
}
