/*
 * Downloads one library jar as a Callable, hashing the bytes as they are written and returning the
 * digest, or null when any IOException occurs.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

public final class LibraryDownloader implements Callable
{
	private final File targetDir;
	private final File targetFile;
	public LibraryDownloader(final File directory, final File file)
	{
		this.targetDir = directory;
		this.targetFile = file;
		System.out.println("Lancement du téléchargement de \"https://downloads.example/library/LaplongeLibrary.jar\"...");
	}
	
	/**
	 * Effectue le téléchargement et écrit un fichier comportant les octets
	 * téléchargés
	 * 
	 * @return Empreinte des octets téléchargés, ou null en cas d'erreur
	 */
	private byte[] download()
	{
		ReadableByteChannel readableByteChannel = null;
		try
		{
			final MessageDigest shaDigest = LaplongeInstaller.newSha1Digest();
			final URLConnection connection = new URL("https://downloads.example/library/LaplongeLibrary.jar").openConnection();
			final InputStream input = connection.getInputStream();
			// DigestInputStream updates the digest with every byte the channel reads, so the hash
			// covers exactly what transferToFile writes.
			readableByteChannel = Channels.newChannel(new DigestInputStream(input, shaDigest));
			// transferToFile opens the file with CREATE_NEW, which fails when its parent directory
			// is missing, so the directory is created beforehand.
			if (!targetDir.exists())targetDir.mkdirs();
			FileDownloader.transferToFile(readableByteChannel, targetFile, connection.getContentLengthLong());
			// The digest is taken only after the transfer completes; any exception, including an
			// already existing target file, skips it and yields null.
			return shaDigest.digest();
		} catch (final IOException e)
		{
			e.printStackTrace();
		} finally
		{
			FileDownloader.closeQuietly(readableByteChannel);
		}
		return null;
	}

	@Override
	public final Object call(){
		return download();
	}
}
