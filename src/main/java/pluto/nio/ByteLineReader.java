package pluto.nio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffered byte reader that copies one line at a time to an OutputStream, without its terminator.
 * LF, CR, and CR followed by LF each end a line.
 */
public class ByteLineReader {
	private InputStream in;

	/** Byte buffer */
	private byte cb[];

	/** Number of bytes read into cb */
	private int nChars;

	/** Next byte to read */
	private int nextChar;

	private static final int INVALIDATED = -2;
	private static final int UNMARKED = -1;
	private int markedChar = UNMARKED;

	/** If the next character is a line feed, skip it */
	private boolean skipLF = false;

	private static int defaultByteBufferSize = 8192;

	public ByteLineReader(InputStream in, int sz) {
		this.in = in;
		cb = new byte[sz];
		nChars = 0;
		nextChar = 0;
	}

	public ByteLineReader(InputStream in) {
		this(in, defaultByteBufferSize);
	}

	/** Checks to make sure that the stream has not been closed */
	private void ensureOpen() throws IOException {
		if (in == null)
			throw new IOException("Stream closed");
	}

	/**
	 * Refills cb from in. With a valid mark, the bytes from markedChar onward move to the front
	 * and are kept. Otherwise filling starts at 0. On EOF, nChars and nextChar stay unchanged, so
	 * callers detect EOF by nextChar >= nChars.
	 */
	private void fill() throws IOException {
		int dst;
		if (markedChar <= UNMARKED) {
			/* No mark */
			dst = 0;
		} else {
			/* Marked */
			int delta = nextChar - markedChar;
			if (delta >= readAheadLimit) {
				/* Gone past read-ahead limit: Invalidate mark */
				markedChar = INVALIDATED;
				readAheadLimit = 0;
				dst = 0;
			} else {
				if (readAheadLimit <= cb.length) {
					/* Shuffle in the current buffer */
					System.arraycopy(cb, markedChar, cb, 0, delta);
					markedChar = 0;
					dst = delta;
				} else {
					/* Reallocate buffer to accommodate read-ahead limit */
					byte ncb[] = new byte[readAheadLimit];
					System.arraycopy(cb, markedChar, ncb, 0, delta);
					cb = ncb;
					markedChar = 0;
					dst = delta;
				}
				nextChar = nChars = delta;
			}
		}
		int n;
		// Repeats while the read returns 0; only -1 ends the input.
		do {
			n = in.read(cb, dst, cb.length - dst);
		} while (n == 0);
		if (n > 0) {
			nChars = dst + n;
			nextChar = dst;
		}
	}

	/**
	 * Tells whether this stream is ready to be read. A buffered byte stream is
	 * ready if the buffer is not empty, or if the underlying input stream
	 * has bytes available.
	 * 
	 * @exception IOException
	 *                If an I/O error occurs
	 */
	public boolean ready() throws IOException {
		synchronized (in) {
			ensureOpen();
			/*
			 * If newline needs to be skipped and the next char to be read
			 * is a newline character, then just skip it right away.
			 */
			if (skipLF) {
				/* Only fill when in.available() reports bytes, so the */
				/* read on the stream will not block. */
				if (nextChar >= nChars && in.available() > 0) {
					fill();
				}
				if (nextChar < nChars) {
					if (cb[nextChar] == '\n')
						nextChar++;
					skipLF = false;
				}
			}
			return (nextChar < nChars) || (in.available() > 0);
		}
	}

	private int readAheadLimit = 0; /* Valid only while a mark is set */

	private static final byte LF = '\n';
	private static final byte CR = '\r';

	/**
	 * Writes the next line's bytes to buffer, excluding CR and LF. A CR sets skipLF, so an LF that
	 * follows it is dropped at the start of the next call. At EOF it returns without writing, just
	 * as for an empty line. limit <= 0 means no limit.
	 */
	public void writeLineToStream(java.io.OutputStream buffer, int limit)
			throws IOException {
		boolean omitLF = skipLF;
		int iAppendSize = 0;
		synchronized (in) {
			ensureOpen();
			for (;;) {
				if (nextChar >= nChars) {
					fill();
				}
				if (nextChar >= nChars) { /* EOF */
					return;
				}
				boolean eol = false;
				byte c = 0;
				int i;

				/* Skip a leftover '\n', if necessary */
				if (omitLF && (cb[nextChar] == '\n'))
					nextChar++;
				skipLF = false;
				omitLF = false;

				for (i = nextChar; i < nChars; i++) {
					c = cb[i];
					if ((c == '\n') || (c == '\r')) {
						eol = true;
						break;
					}
				}
				int startChar = nextChar;
				nextChar = i;
				if (eol) {
					iAppendSize += (i - startChar);
					// The count excludes the terminator and adds up across refills. With limit
					// 100, a 101-byte line throws even when it spans two fills, and earlier chunks
					// are already written.
					if (limit > 0 && iAppendSize > limit) {
						throw new LimitSizeExceedException(
								"LINE LIMIT OVERFLOW:" + iAppendSize
										+ " LIMIT:" + limit);
					}

					buffer.write(cb, startChar, i - startChar);
					nextChar++;
					if (c == '\r') {
						skipLF = true;
					}
					return;
				} else {
					iAppendSize += (i - startChar);
					if (limit > 0 && iAppendSize > limit) {
						throw new LimitSizeExceedException(
								"LINE LIMIT OVERFLOW:" + iAppendSize
										+ " LIMIT:" + limit);
					}
				}
				// Reached only when no terminator was found in the buffer. The partial line is
				// written and the loop refills.
				buffer.write(cb, startChar, i - startChar);
			}
		}
	}

	/**
	 * Errors from close are ignored. After this, in is null, so later calls fail in ensureOpen
	 * with IOException.
	 */
	public void close() {
		try {
			in.close();
		} catch (Throwable e) {

		}
		in = null;
	}
}
