/*
 * Converts text to a sequence of glyph indices (0–14) and back under a string key. Encryption
 * packs the text into bits, XORs them with an HMAC-SHA256 keystream chosen by a random 4-bit
 * nonce, and joins a marker bit, the nonce and the masked bits into one big integer. A range-style
 * coder then spreads that integer over glyphs, using a table built from a key-driven shuffle.
 * Decryption rebuilds the same table and keystream from the key and runs each step in reverse.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FlowerCipherCodec {
	public static final String GLYPH_TOKENS = "0123456789ABCDE";

	/**
	 * Glyph 5 is absent, so it has weight zero and no slot in any derived table.
	 */
	public static final int[] ACTIVE_GLYPHS = new int[]{12, 13, 14, 6, 7, 0, 1, 2, 3, 4, 8, 9, 10, 11};

	/**
	 * Must equal the sum of WEIGHT_BY_GLYPH: 3×42 + 2×9 + 9×4 = 180.
	 */
	public static final int TOTAL_WEIGHT = 180;
	private static final int[] WEIGHT_BY_GLYPH = new int[15];

	private static final String TOP4 = "eai ";
	private static final String MID6 = "nlp_to";
	private static final String NEXT16 = "rsdcumfghbwyvxDF";

	private static final Map<Character, String> ENC_BITS = new HashMap<>();
	private static final Map<String, Character> DEC_BITS = new HashMap<>();
	static {
		// No code is a prefix of another. 3-bit codes start with 0, 4-bit codes run 1000–1101,
		// 8-bit codes start with 1110 and 11-bit codes start with 1111.
		WEIGHT_BY_GLYPH[12] = WEIGHT_BY_GLYPH[13] = WEIGHT_BY_GLYPH[14] = 42;
		WEIGHT_BY_GLYPH[6] = WEIGHT_BY_GLYPH[7] = 9;
		for (int g : new int[]{0, 1, 2, 3, 4, 8, 9, 10, 11}) {
			WEIGHT_BY_GLYPH[g] = 4;
		}

		// prefix-free code: 3-bit codes for the most common characters
		for (int i = 0; i < TOP4.length(); i++) {
			String bits = toBin(i, 3);
			char ch = TOP4.charAt(i);
			ENC_BITS.put(ch, bits);
			DEC_BITS.put(bits, ch);
		}

		// 4-bit codes starting with 1
		for (int i = 0; i < MID6.length(); i++) {
			String bits = toBin(8 + i, 4);
			char ch = MID6.charAt(i);
			ENC_BITS.put(ch, bits);
			DEC_BITS.put(bits, ch);
		}

		// 8-bit codes with prefix 1110
		for (int i = 0; i < NEXT16.length(); i++) {
			String bits = "1110" + toBin(i, 4);
			char ch = NEXT16.charAt(i);
			ENC_BITS.put(ch, bits);
			DEC_BITS.put(bits, ch);
		}

		// 11-bit codes with prefix 1111 for the remaining printable ASCII and whitespace
		List<Character> rest = new ArrayList<>();
		for (int ch = 32; ch < 127; ch++) {
			char c = (char) ch;
			if (!ENC_BITS.containsKey(c)) rest.add(c);
		}
		for (char c : new char[]{'\n', '\r', '\t'}) {
			if (!ENC_BITS.containsKey(c)) rest.add(c);
		}
		for (int i = 0; i < rest.size(); i++) {
			String bits = "1111" + toBin(i, 7);
			ENC_BITS.put(rest.get(i), bits);
			DEC_BITS.put(bits, rest.get(i));
		}
	}

	private static final SecureRandom RNG = new SecureRandom();

	private FlowerCipherCodec() {
	}

	/**
	 * Values wider than width come back unpadded, so callers keep v below 2^width.
	 */
	private static String toBin(int v, int width) {
		String s = Integer.toBinaryString(v);
		if (s.length() >= width) return s;
		StringBuilder sb = new StringBuilder(width);
		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(s);
		return sb.toString();
	}

	/**
	 * The leading mode bit selects the decoder branch. Even empty text yields "0", so the result
	 * is never empty.
	 */
	private static String encodePayloadBits(String text) {
		boolean pureCompactAscii = true;
		for (int i = 0; i < text.length(); i++) {
			if (!ENC_BITS.containsKey(text.charAt(i))) {
				pureCompactAscii = false;
				break;
			}
		}

		StringBuilder sb = new StringBuilder();
		if (pureCompactAscii) {
			sb.append('0');
			for (int i = 0; i < text.length(); i++) {
				sb.append(ENC_BITS.get(text.charAt(i)));
			}
		} else {
			sb.append('1');
			byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
			for (byte b : utf8) {
				sb.append(toBin(b & 0xFF, 8));
			}
		}
		return sb.toString();
	}

	private static String decodePayloadBits(String bits) {
		if (bits.isEmpty()) {
			throw new IllegalArgumentException("Empty payload bits");
		}

		char mode = bits.charAt(0);
		String body = bits.substring(1);

		if (mode == '0') {
			StringBuilder out = new StringBuilder();
			int i = 0;
			int n = body.length();

			while (i < n) {
				boolean matched = false;
				// Trying widths shortest first is enough because the code is prefix-free. Leftover
				// bits that match no code raise an error.
				for (int len : new int[]{3, 4, 8, 11}) {
					if (i + len <= n) {
						String chunk = body.substring(i, i + len);
						Character ch = DEC_BITS.get(chunk);
						if (ch != null) {
							out.append(ch);
							i += len;
							matched = true;
							break;
						}
					}
				}
				if (!matched) {
					throw new IllegalArgumentException("Corrupted ASCII bitstream");
				}
			}
			return out.toString();
		}

		if (mode == '1') {
			if (body.length() % 8 != 0) {
				throw new IllegalArgumentException("Corrupted UTF-8 bitstream");
			}
			byte[] bytes = new byte[body.length() / 8];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(body.substring(i * 8, i * 8 + 8), 2);
			}
			return new String(bytes, StandardCharsets.UTF_8);
		}

		throw new IllegalArgumentException("Unknown mode bit");
	}

	private static byte[] hmacSha256(byte[] key, String msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * order holds the shuffled glyphs, invOrder gives each glyph's position (or -1), cum gives its
	 * first slot below 180, and lookup maps each slot to its glyph.
	 */
	private static final class RansTable {
		final int[] order = new int[14];
		final int[] invOrder = new int[15];
		final int[] cum = new int[15];
		final int[] lookup = new int[TOTAL_WEIGHT];
	}

	private static RansTable deriveTable(byte[] key) {
		RansTable t = new RansTable();
		System.arraycopy(ACTIVE_GLYPHS, 0, t.order, 0, 14);
		// key-dependent Fisher-Yates shuffle of the glyph order
		for (int i = 13; i > 0; i--) {
			byte[] d = hmacSha256(key, "rans:" + i);
			long v = 0L;
			for (int k = 0; k < 8; k++) {
				v = (v << 8) | (long) (d[k] & 0xFF);
			}
			// Clearing the sign bit keeps the remainder non-negative, so j falls in [0, i].
			long u = v & Long.MAX_VALUE;
			int j = (int) (u % (long) (i + 1));
			int tmp = t.order[i];
			t.order[i] = t.order[j];
			t.order[j] = tmp;
		}

		for (int i = 0; i < 15; i++) {
			t.invOrder[i] = -1;
		}

		int pos = 0;
		// Slots are assigned in shuffled order. For example, a weight-4 glyph placed after glyphs
		// totalling 96 owns slots 96–99.
		for (int idx = 0; idx < 14; idx++) {
			int g = t.order[idx];
			t.invOrder[g] = idx;
			t.cum[g] = pos;
			int w = WEIGHT_BY_GLYPH[g];
			for (int k = pos; k < pos + w; k++) {
				t.lookup[k] = g;
			}
			pos += w;
		}
		return t;
	}

	/**
	 * Concatenates 32-byte HMAC blocks, reads them as unsigned big-endian, and keeps the low nbits
	 * bits. For nbits = 13 it takes 2 bytes and drops the top 3 bits.
	 */
	private static BigInteger keystreamInt(byte[] key, int nonce, int nbits) {
		if (nbits == 0) return BigInteger.ZERO;
		int nbytes = (nbits + 7) / 8;
		byte[] raw = new byte[nbytes];
		int filled = 0;
		int blk = 0;
		while (filled < nbytes) {
			byte[] d = hmacSha256(key, "mask:" + nonce + ":" + blk);
			int take = Math.min(d.length, nbytes - filled);
			System.arraycopy(d, 0, raw, filled, take);
			filled += take;
			blk++;
		}
		BigInteger val = new BigInteger(1, raw);
		BigInteger mask = BigInteger.ONE.shiftLeft(nbits).subtract(BigInteger.ONE);
		return val.and(mask);
	}

	public static int[] encryptIndices(String plaintext, String key) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

		String bits = encodePayloadBits(plaintext);
		int nbits = bits.length();

		int nonce = RNG.nextInt(16);
		BigInteger plainInt = nbits > 0 ? new BigInteger(bits, 2) : BigInteger.ZERO;
		BigInteger encInt = plainInt.xor(keystreamInt(keyBytes, nonce, nbits));

		// state layout: leading 1 bit, 4-bit nonce, then the masked payload
		BigInteger state = BigInteger.ONE.shiftLeft(4 + nbits)
				.or(BigInteger.valueOf(nonce).shiftLeft(nbits))
				.or(encInt);

		// The marker bit lets decrypt recover the nonce and payload widths, including their
		// leading zeros, from the state's bit length.
		RansTable table = deriveTable(keyBytes);
		BigInteger bigW = BigInteger.valueOf(TOTAL_WEIGHT);
		List<Integer> rev = new ArrayList<>();

		// Each step takes r = state mod 180, picks the glyph owning slot r, and sets state =
		// quotient × weight + (r − cum). Example: 1000 gives 5 remainder 100. With cum 98 and
		// weight 4 the new state is 22, and decrypt turns 22 back into 5×180 + 98 + 2 = 1000.
		while (state.compareTo(bigW) >= 0) {
			BigInteger[] qr = state.divideAndRemainder(bigW);
			int r = qr[1].intValue();
			int g = table.lookup[r];
			int offset = r - table.cum[g];
			state = qr[0].multiply(BigInteger.valueOf(WEIGHT_BY_GLYPH[g])).add(BigInteger.valueOf(offset));
			rev.add(g);
		}

		// the final state below TOTAL_WEIGHT is written as two base-14 digits
		int rem = state.intValue();
		// A state below 180 makes rem / 14 at most 12. Decrypt reads these two digits as d0 × 14 +
		// d1.
		rev.add(table.order[rem % 14]);
		rev.add(table.order[rem / 14]);

		int[] out = new int[rev.size()];
		// Reversal puts the head digits first, so decrypt can undo the steps in last-in-first-out
		// order.
		for (int i = 0; i < rev.size(); i++) {
			out[i] = rev.get(rev.size() - 1 - i);
		}
		return out;
	}

	public static String encryptSpaced(String plaintext, String key) {
		int[] indices = encryptIndices(plaintext, key);
		StringBuilder sb = new StringBuilder(indices.length * 2);
		for (int i = 0; i < indices.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(GLYPH_TOKENS.charAt(indices[i]));
		}
		return sb.toString();
	}

	public static String decrypt(String tokens, String key) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		String cleaned = tokens.replaceAll("\\s+", "").toUpperCase();
		if (cleaned.length() < 2) {
			throw new IllegalArgumentException("Ciphertext too short");
		}

		RansTable table = deriveTable(keyBytes);

		int[] indices = new int[cleaned.length()];
		for (int i = 0; i < cleaned.length(); i++) {
			int g = GLYPH_TOKENS.indexOf(cleaned.charAt(i));
			// Rejects glyph 5 and any character that is not in GLYPH_TOKENS.
			if (g < 0 || table.invOrder[g] < 0) {
				throw new IllegalArgumentException("Invalid glyph token");
			}
			indices[i] = g;
		}

		int d0 = table.invOrder[indices[0]];
		int d1 = table.invOrder[indices[1]];
		BigInteger state = BigInteger.valueOf((long) d0 * 14L + (long) d1);

		BigInteger bigW = BigInteger.valueOf(TOTAL_WEIGHT);
		// Undoes one encode step: state / weight restores the quotient, and cum + state mod weight
		// restores the slot.
		for (int i = 2; i < indices.length; i++) {
			int g = indices[i];
			int w = WEIGHT_BY_GLYPH[g];
			BigInteger bigG = BigInteger.valueOf(w);
			BigInteger[] qr = state.divideAndRemainder(bigG);
			int r = table.cum[g] + qr[1].intValue();
			state = qr[0].multiply(bigW).add(BigInteger.valueOf(r));
		}

		// The top set bit is the marker, and the 4 bits below it are the nonce.
		int totalBits = state.bitLength() - 1;
		if (totalBits < 4) {
			throw new IllegalArgumentException("Corrupted ciphertext state");
		}

		int nbits = totalBits - 4;
		int nonce = state.shiftRight(nbits).intValue() & 0xF;
		BigInteger mask = BigInteger.ONE.shiftLeft(nbits).subtract(BigInteger.ONE);
		BigInteger encInt = state.and(mask);
		BigInteger plainInt = encInt.xor(keystreamInt(keyBytes, nonce, nbits));

		// toString(2) drops leading zeros, including a '0' mode bit, so the bits are padded back
		// to nbits.
		String rawBits = nbits > 0 ? plainInt.toString(2) : "";
		StringBuilder padded = new StringBuilder(nbits);
		for (int i = rawBits.length(); i < nbits; i++) padded.append('0');
		padded.append(rawBits);

		return decodePayloadBits(padded.toString());
	}
}
