package _org.mule.modules.edi.base._1._3._1.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Holds everything written to it until it is copied to a real stream or discarded. */
public class CachedOutputStream extends ByteArrayOutputStream {

	/** Drops what was written. */
	public void discard() {
		reset();
	}

	/** Copies what was written to out. */
	public void writeCacheTo(OutputStream out) throws IOException {
		writeTo(out);
	}
}
