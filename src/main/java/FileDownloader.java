import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

/**
 * Downloads one file, by its name, from one of two mirrors and returns Boolean.TRUE or
 * Boolean.FALSE.
 */
public final class FileDownloader implements Callable
{
	private final String url;
	private final File file;
	public FileDownloader(final File file, final boolean useFirstMirror)
	{
		this.url = (useFirstMirror? "https://mirror1.example/files/": "https://mirror2.example/files/")+file.getName();
		this.file = file;
		System.out.println("Lancement du téléchargement de \""+url+"\"...");
	}
	
	/**
	 * Effectue le téléchargement et écrit un fichier comportant les octets
	 * téléchargés
	 * 
	 * @return true si le téléchargement a réussi, false sinon
	 */
	private Boolean fetch()
	{
		ReadableByteChannel readableByteChannel = null;
		try
		{
			final URLConnection connection = new URL(url).openConnection();
			final InputStream input = connection.getInputStream();
			readableByteChannel = Channels.newChannel(input);
			transferToFile(readableByteChannel, file, connection.getContentLengthLong());
		} catch (final IOException e)
		{
			e.printStackTrace();
			return Boolean.FALSE;
		} finally
		{
			closeQuietly(readableByteChannel);
		}
		return Boolean.TRUE;
	}
	
	public static void transferToFile(final ReadableByteChannel readableByteChannel, final File file, final long total) throws IOException
	{
		FileChannel writeChannel = null;
		try
		{
			// CREATE_NEW throws if the file already exists, so an existing file is never
			// overwritten.
			writeChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW);

			long pos = 0L, count;
			// The loop is bounded by the declared content length. When the server sends none,
			// total is -1 and the loop runs to the end of the stream.
			while(pos<total || total<0){
				// Each call writes at most bufferSize bytes at pos, and the returned count
				// advances pos. It is 0 only at the end of the stream.
				if((count = writeChannel.transferFrom(readableByteChannel, pos, Installer.bufferSize)) == 0){
					if(total<0)break;
					throw new EOFException("Fichier incomplet: "+pos+" octets sur "+total);
				}
				pos += count;
			}
		} catch (final IOException e)
		{
			e.printStackTrace();
			// The exception is rethrown after printing so the caller can report the failure.
			throw e;
		} finally
		{
			closeQuietly(writeChannel);
		}
	}

	public static void closeQuietly(final Closeable closeable)
	{
		// Null is accepted so callers can pass a channel whose opening failed.
		if(closeable == null)return;
		try
		{
			closeable.close();
		} catch (final IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final Object call(){
		return fetch();
	}
}
