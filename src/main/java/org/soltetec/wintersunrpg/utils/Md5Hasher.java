/*
 * Computes an MD5 digest incrementally. updateRange gathers bytes in a 64-byte buffer and runs
 * processBlock each time the buffer fills, while bitCount tracks the total length in bits. digest
 * pads the last block with a marker byte, zeros and the length, then writes the four state words
 * out as 16 bytes. The four round functions are small objects bound to this instance and passed
 * into step. After digest the buffer, state and count are zeroed, so md5Hex hashes each string on
 * a fresh instance.
 */
package org.soltetec.wintersunrpg.utils;

public class Md5Hasher {
	private RoundFunction roundF = new RoundFunctionF(this);
	private RoundFunction roundG = new RoundFunctionG(this);
	private RoundFunction roundH = new RoundFunctionH(this);
	private RoundFunction roundI = new RoundFunctionI(this);
	/**
	 * Running chaining words a to d. The constructor sets the fixed starting words, and
	 * processBlock adds each block's result into them.
	 */
	int[] state;
	/**
	 * Total input length in bits. Dividing its low bits by eight gives how far the buffer is
	 * filled.
	 */
	long bitCount;
	/**
	 * Holds the partial 64-byte block that is waiting to be processed.
	 */
	byte[] buffer;
	int[] block;

	public Md5Hasher() {
		this.state = new int[4];
		this.state[0] = 1732584193;
		this.state[1] = -271733879;
		this.state[2] = -1732584194;
		this.state[3] = 271733878;
		this.bitCount = 0L;
		this.buffer = new byte[64];
		this.block = new int[16];
	}

	/**
	 * Reads four bytes as a little-endian int: bytes 1, 0, 0, 0 give 1, and bytes 0, 1, 0, 0 give
	 * 256.
	 */
	private int decodeInt(byte[] block, int offset) {
		return (block[offset + 0] & 255) | ((block[offset + 1] & 255) << 8) | ((block[offset + 2] & 255) << 16)
				| ((block[offset + 3] & 255) << 24);
	}

	/**
	 * One compression step. It adds the round function of the other three words and the message
	 * word (whose constant the caller has already added), rotates left by shift, then adds b. The
	 * caller stores the result back into whichever word it passed as a.
	 */
	private int step(RoundFunction function, int a, int b, int c, int d, int x, int shift) {
		a += function.apply(b, c, d) + x;
		a = a << shift | a >>> 32 - shift;
		a += b;
		return a;
	}

	/**
	 * Writes value as four little-endian bytes, the inverse of decodeInt. Using >> is harmless
	 * here because each byte is masked to 8 bits.
	 */
	private void encodeInt(byte[] mdbyte, int offset, int value) {
		mdbyte[offset + 0] = (byte) (value & 255);
		mdbyte[offset + 1] = (byte) (value >> 8 & 255);
		mdbyte[offset + 2] = (byte) (value >> 16 & 255);
		mdbyte[offset + 3] = (byte) (value >> 24 & 255);
		return;
	}

	/**
	 * Emits two lowercase hex characters per byte, high nibble first: byte -1 masks to 15 and 15
	 * and gives "ff", and byte 10 gives "0a".
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		int index = 0;

		while (index < bytes.length) {
			int nibble = bytes[index] >>> 4 & 15;
			int count = 0;

			// Runs twice per byte: first with the high nibble, then with the low nibble loaded at
			// the bottom of the loop.
			while (true) {
				if (nibble >= 0 && nibble <= 9) {
					sb.append((char) (nibble + 48));
				} else {
					sb.append((char) (nibble - 10 + 97));
				}

				nibble = bytes[index] & 15;
				count = count + 1;
				if (count >= 2) {
					break;
				}
			}

			++index;
		}

		return sb.toString();
	}

	/**
	 * Hex string with a line break after every 32 bytes
	 */
	private static String toHexWrapped(byte[] bArray) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bArray.length; i++) {
			if (i % 32 == 0 && i != 0) {
				sb.append("\n");
			}
			// For negative bytes toHexString returns eight characters, such as ffffff80 for -128,
			// so only the last two are kept. Small values such as 5 are padded to 05.
			String aString = Integer.toHexString(bArray[i]);
			if (aString.length() < 2) {
				aString = "0" + aString;
			}
			if (aString.length() > 2) {
				aString = aString.substring(aString.length() - 2);
			}

			sb.append(aString);
		}
		return sb.toString();
	}

	/**
	 * Sets the half-open range from startIndex to startIndex + len; a length of zero writes
	 * nothing.
	 */
	private void fillBytes(byte[] array, byte b, int startIndex, int len) {
		int endIndex = startIndex + len;
		for (int i = startIndex; i < endIndex; ++i) {
			array[i] = b;
		}
	}

	private void fillInts(int[] array, int n, int startIndex, int length) {
		int endIndex = startIndex + length;
		for (int i = startIndex; i < endIndex; ++i) {
			array[i] = n;
		}
	}

	private void processBlock() {
		int[] words = new int[16];
		for (int i = 0; i < 16; ++i) {
			words[i] = this.decodeInt(this.buffer, i * 4);
		}

		int a = this.state[0];
		int b = this.state[1];
		int c = this.state[2];
		int d = this.state[3];
		a = this.step(this.roundF, a, b, c, d, words[0] + -680876936, 7);
		d = this.step(this.roundF, d, a, b, c, words[1] + -389564586, 12);
		c = this.step(this.roundF, c, d, a, b, words[2] + 606105819, 17);
		b = this.step(this.roundF, b, c, d, a, words[3] + -1044525330, 22);
		a = this.step(this.roundF, a, b, c, d, words[4] + -176418897, 7);
		d = this.step(this.roundF, d, a, b, c, words[5] + 1200080426, 12);
		c = this.step(this.roundF, c, d, a, b, words[6] + -1473231341, 17);
		b = this.step(this.roundF, b, c, d, a, words[7] + -45705983, 22);
		a = this.step(this.roundF, a, b, c, d, words[8] + 1770035416, 7);
		d = this.step(this.roundF, d, a, b, c, words[9] + -1958414417, 12);
		c = this.step(this.roundF, c, d, a, b, words[10] + -42063, 17);
		b = this.step(this.roundF, b, c, d, a, words[11] + -1990404162, 22);
		a = this.step(this.roundF, a, b, c, d, words[12] + 1804603682, 7);
		d = this.step(this.roundF, d, a, b, c, words[13] + -40341101, 12);
		c = this.step(this.roundF, c, d, a, b, words[14] + -1502002290, 17);
		b = this.step(this.roundF, b, c, d, a, words[15] + 1236535329, 22);
		a = this.step(this.roundG, a, b, c, d, words[1] + -165796510, 5);
		d = this.step(this.roundG, d, a, b, c, words[6] + -1069501632, 9);
		c = this.step(this.roundG, c, d, a, b, words[11] + 643717713, 14);
		b = this.step(this.roundG, b, c, d, a, words[0] + -373897302, 20);
		a = this.step(this.roundG, a, b, c, d, words[5] + -701558691, 5);
		d = this.step(this.roundG, d, a, b, c, words[10] + 38016083, 9);
		c = this.step(this.roundG, c, d, a, b, words[15] + -660478335, 14);
		b = this.step(this.roundG, b, c, d, a, words[4] + -405537848, 20);
		a = this.step(this.roundG, a, b, c, d, words[9] + 568446438, 5);
		d = this.step(this.roundG, d, a, b, c, words[14] + -1019803690, 9);
		c = this.step(this.roundG, c, d, a, b, words[3] + -187363961, 14);
		b = this.step(this.roundG, b, c, d, a, words[8] + 1163531501, 20);
		a = this.step(this.roundG, a, b, c, d, words[13] + -1444681467, 5);
		d = this.step(this.roundG, d, a, b, c, words[2] + -51403784, 9);
		c = this.step(this.roundG, c, d, a, b, words[7] + 1735328473, 14);
		b = this.step(this.roundG, b, c, d, a, words[12] + -1926607734, 20);
		a = this.step(this.roundH, a, b, c, d, words[5] + -378558, 4);
		d = this.step(this.roundH, d, a, b, c, words[8] + -2022574463, 11);
		c = this.step(this.roundH, c, d, a, b, words[11] + 1839030562, 16);
		b = this.step(this.roundH, b, c, d, a, words[14] + -35309556, 23);
		a = this.step(this.roundH, a, b, c, d, words[1] + -1530992060, 4);
		d = this.step(this.roundH, d, a, b, c, words[4] + 1272893353, 11);
		c = this.step(this.roundH, c, d, a, b, words[7] + -155497632, 16);
		b = this.step(this.roundH, b, c, d, a, words[10] + -1094730640, 23);
		a = this.step(this.roundH, a, b, c, d, words[13] + 681279174, 4);
		d = this.step(this.roundH, d, a, b, c, words[0] + -358537222, 11);
		c = this.step(this.roundH, c, d, a, b, words[3] + -722521979, 16);
		b = this.step(this.roundH, b, c, d, a, words[6] + 76029189, 23);
		a = this.step(this.roundH, a, b, c, d, words[9] + -640364487, 4);
		d = this.step(this.roundH, d, a, b, c, words[12] + -421815835, 11);
		c = this.step(this.roundH, c, d, a, b, words[15] + 530742520, 16);
		b = this.step(this.roundH, b, c, d, a, words[2] + -995338651, 23);
		a = this.step(this.roundI, a, b, c, d, words[0] + -198630844, 6);
		d = this.step(this.roundI, d, a, b, c, words[7] + 1126891415, 10);
		c = this.step(this.roundI, c, d, a, b, words[14] + -1416354905, 15);
		b = this.step(this.roundI, b, c, d, a, words[5] + -57434055, 21);
		a = this.step(this.roundI, a, b, c, d, words[12] + 1700485571, 6);
		d = this.step(this.roundI, d, a, b, c, words[3] + -1894986606, 10);
		c = this.step(this.roundI, c, d, a, b, words[10] + -1051523, 15);
		b = this.step(this.roundI, b, c, d, a, words[1] + -2054922799, 21);
		a = this.step(this.roundI, a, b, c, d, words[8] + 1873313359, 6);
		d = this.step(this.roundI, d, a, b, c, words[15] + -30611744, 10);
		c = this.step(this.roundI, c, d, a, b, words[6] + -1560198380, 15);
		b = this.step(this.roundI, b, c, d, a, words[13] + 1309151649, 21);
		a = this.step(this.roundI, a, b, c, d, words[4] + -145523070, 6);
		d = this.step(this.roundI, d, a, b, c, words[11] + -1120210379, 10);
		c = this.step(this.roundI, c, d, a, b, words[2] + 718787259, 15);
		b = this.step(this.roundI, b, c, d, a, words[9] + -343485551, 21);
		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
	}

	private void clearBytes(byte[] array) {
		this.clearByteRange(array, 0, array.length);
	}

	private void clearByteRange(byte[] array, int startIndex, int length) {
		this.fillBytes(array, (byte) 0, startIndex, length);
	}

	private void clearInts(int[] array) {
		this.clearIntRange(array, 0, array.length);
	}

	private void clearIntRange(int[] array, int startIndex, int length) {
		this.fillInts(array, 0, startIndex, length);
	}

	/**
	 * Uses a fresh hasher, so the state of this instance is neither read nor changed. The text is
	 * turned into bytes with the platform default charset.
	 */
	public String md5Hex(String text) {
		byte[] bytes = text.getBytes();

		Md5Hasher mh = new Md5Hasher();
		byte[] outBytes = new byte[16];
		mh.updateWithLength(bytes, bytes.length);
		mh.digest(outBytes);

		return toHex(outBytes);
	}

	/**
	 * Finishes the hash and writes 16 bytes into outBytes, which needs room at indices 0 to 15.
	 */
	public void digest(byte[] outBytes) {
		// Index of the next free byte in buffer: the byte count modulo 64.
		int index = (int) (this.bitCount >>> 3 & 63L);
		int padStart = index + 1;
		this.buffer[index] = -128;
		int remaining = 63 - index;
		// The 8-byte length needs bytes 56 to 63, so a marker at index 56 or later leaves no room.
		// In that case the rest of the block is zeroed and processed, and a new block zeroed up to
		// byte 55 carries the length. For a 3-byte message the marker lands at 3, bytes 4 to 55
		// are zeroed, and only one block is processed.
		if (remaining < 8) {
			this.clearByteRange(this.buffer, padStart, remaining);
			this.processBlock();
			this.clearByteRange(this.buffer, 0, 56);
		} else {
			this.clearByteRange(this.buffer, padStart, 55 - index);
		}

		// Writes the length in bits into the last eight bytes, low word first.
		this.encodeInt(this.buffer, 56, (int) this.bitCount);
		this.encodeInt(this.buffer, 60, (int) (this.bitCount >>> 32));
		this.processBlock();
		this.encodeInt(outBytes, 0, this.state[0]);
		this.encodeInt(outBytes, 4, this.state[1]);
		this.encodeInt(outBytes, 8, this.state[2]);
		this.encodeInt(outBytes, 12, this.state[3]);
		// State becomes all zeros rather than the starting words, so further updates on this
		// object do not begin a new standard digest.
		this.clearBytes(this.buffer);
		this.clearInts(this.state);
		this.bitCount = 0L;
		this.clearInts(this.block);
	}

	public void update(byte[] inputBuffer) {
		this.updateRange(inputBuffer, 0, inputBuffer.length);
	}

	public void updateWithLength(byte[] inputBuffer, int inputLength) {
		this.updateRange(inputBuffer, 0, inputLength);
	}

	/**
	 * Appends inputLength bytes of inputBuffer from offset. The count is raised first, but the
	 * fill position comes from the earlier count. With 10 bytes buffered and 100 new ones: 54
	 * complete the block, which is processed, no full 64-byte chunk follows, and the last 46 go to
	 * the buffer start, leaving bitCount at 880.
	 */
	public void updateRange(byte[] inputBuffer, int offset, int inputLength) {
		long previousCount = this.bitCount;
		this.bitCount = previousCount + (long) (inputLength << 3);
		// buffer position comes from the count before this update
		int index = (int) previousCount >>> 3 & 63;
		int chunk;
		if (index != 0) {
			chunk = 64 - index;
			// Input too short to complete the block is only appended; no block is processed.
			if (inputLength < chunk) {
				System.arraycopy(inputBuffer, offset, this.buffer, index, inputLength);
				return;
			}

			System.arraycopy(inputBuffer, offset, this.buffer, index, chunk);
			this.processBlock();
			offset += chunk;
			inputLength -= chunk;
		}

		// chunk counts down the bytes left, so after the loop it holds the tail length below 64,
		// which stays buffered for the next call or for digest.
		for (chunk = inputLength; chunk >= 64; chunk -= 64) {
			System.arraycopy(inputBuffer, offset, this.buffer, 0, 64);
			this.processBlock();
			offset += 64;
		}

		System.arraycopy(inputBuffer, offset, this.buffer, 0, chunk);
	}

	/**
	 * Base for the four bitwise mixing functions. Because it is an inner class, each subclass must
	 * be constructed with an enclosing Md5Hasher.
	 */
	abstract class RoundFunction {
		abstract int apply(int x, int y, int z);
	}
}
