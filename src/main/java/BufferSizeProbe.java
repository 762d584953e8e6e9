import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered stream that is never written: it only tells the size of the JVM's default stream
 * buffer.
 */
public final class BufferSizeProbe extends BufferedOutputStream
{
	public BufferSizeProbe(final OutputStream out)
	{
		super(out);
	}

	public final int measure()
	{
		return buf.length;
	}
}
