/*
 * Base for sample streams that wrap another input stream and decode little-endian integers and
 * 16-bit samples from bytes obtained through read(byte[], int, int), which subclasses may
 * override. Single-byte reads and marking are refused, so data passes through the array reads.
 * param carries sound settings exposed by getParam, and close records its state for subclasses
 * through isClosed.
 */
package com.alnoto.nemo.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.alnoto.nemo.ringtone.Logger;

public abstract class SoundInputStream extends FilterInputStream{
	private static final String tag = "SoundInputStream";
	
	public SoundParam param = new SoundParam();
	
	private boolean isClosed = false;
	
	protected SoundInputStream(InputStream rin) {
		super(rin);
	}
	
    protected boolean isClosed() {
		return isClosed;
	}

	public SoundParam getParam(){
		return param;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		// Set only after the wrapped stream closes without throwing.
		isClosed = true;
	}

	@Override
	public int read() throws IOException {
		// Refused so that the helpers below always work on whole byte arrays.
		throw new UnsupportedOperationException("read one byte not supported");
	}

    public synchronized void mark(int readlimit) {
    	Logger.e(tag, "mark is not supported");
    	throw new UnsupportedOperationException("mark not supported");
    }

    public boolean markSupported() {
		return false;
	}
	public synchronized void reset() throws IOException {
		super.reset();
    }

	// Reads a little-endian 32-bit integer.
	public int readInt() throws IOException {
		byte[] data = new byte[4];
		// Underlying reads may return fewer bytes than asked, as in read(short[], int, int).
		int offs = 0;
		int n;
		// Loops because one read may return fewer bytes; at end of stream offs stays short, so the
		// check below throws.
		while (offs < data.length && (n = read(data, offs, data.length - offs)) != -1) {
			offs += n;
		}
		if (offs != data.length) {
			throw new IOException("EOF");
		}
		// Byte 0 is the lowest: bytes 01 02 00 00 give 0x0201, that is 513.
		int i = ((data[3] & 0xFF) << 24);
		i |= ((data[2] & 0xFF) << 16);
		i |= ((data[1] & 0xFF) << 8);
		i |= (data[0] & 0xFF);
		return i;
	}

	// Reads a little-endian 16-bit value.
	public short readShort() throws IOException {
		byte[] data = new byte[2];
		int offs = 0;
		int n;
		while (offs < data.length && (n = read(data, offs, data.length - offs)) != -1) {
			offs += n;
		}
		if(offs != data.length){
			throw new IOException();
		}
		int i = 0;
		i |= ((data[1] & 0xFF) << 8);
		i |= (data[0] & 0xFF);
		// The narrowing cast keeps the sign: bytes FF FF give -1.
		return (short)i;
	}

	public byte readByte() throws IOException {
		byte[] data = new byte[1];
		if (read(data) != data.length) {
			throw new IOException("EOF");
		}
		return data[0];
	}

	// Fills the buffer with little-endian 16-bit samples; returns the sample count or -1 at end of stream.
	public int read(short[] buffer, int offset, int length) throws IOException {
		// Clamps to the space left: offset 10 and length 100 on a 50-slot buffer read 40 samples,
		// or 80 bytes.
		int len = length + offset >= buffer.length ? buffer.length - offset : length;
		byte[] data = new byte[len * 2];
		int offs = 0;
		int n;
		while (offs < data.length) {
			n = read(data, offs, data.length - offs);
			if (n == -1) {
				break;
			}
			offs += n;
		}
		for (int i = 0; i < offs / 2; i++) {
			buffer[i + offset] = (short)(((data[i * 2] & 0xFF)) | ((data[i * 2 + 1] & 0xFF) << 8));
			
		}
		// A partial fill still counts as a result; -1 comes only when no byte was read.
		return offs == 0 ? -1 : offs / 2;
	}

	public int read(short[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
}
