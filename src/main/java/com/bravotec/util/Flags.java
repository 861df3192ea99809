/*
 * Packs up to 48 boolean flags into the low bits of a long and keeps a 16-bit salted check value
 * in the high bits. Each set rebuilds the check from the new low bits, using an MD5 digest folded
 * by getHash. checkData recomputes that check and compares it with the stored high bits, while get
 * reads a single bit with no check. test drives random sets and reports its counts through Log.
 */
package com.bravotec.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * This class is supposed to hold up to 48 flags of it's original 64 bits long
 * storage. The high 16 bits hold a salted hash of the low 48 bits.
 */
public class Flags {
	protected long data;
	protected long salt;

	public Flags(long salt) {
		// Calling set here fills the high bits with the check value for all-zero flags.
		this(0, salt);
		set(0, false);
	}

	/**
	 * Assign both data and salt
	 * 
	 * @param data
	 * @param salt
	 */
	public Flags(long data, long salt) {
		this.data = data;
		this.salt = salt;
	}

	public long getData() {
		return data;
	}

	public void set(int k, boolean value) {
		// Only the low 48 bits are kept, so the previous check value is dropped before bit k
		// changes.
		long mask = data & 0xFFFFFFFFFFFFl;

		if (value)
			mask |= 1l << k;
		else
			mask &= (1l << k) ^ 0xFFFFFFFFFFFFl;

		// The check is shifted into bit 48 and up, so k must stay below 48 to keep the flag out of
		// the check area.
		mask |= ((long)getHash(mask, salt)) << 48;
		data = mask;
	}

	public boolean get(int k) {
		return (data & 1l << k) != 0;
	}

	public boolean checkData() {
		long check = data & 0xFFFF000000000000l;
		check >>>= 48;
		// The top 16 bits are shifted down and narrowed to short before being compared with a
		// fresh hash of the low bits.
		return getHash(data, salt) == (short) check;
	}

	public static long getHash(long d, long salt) {
		Long input = new Long((d & 0xFFFFFFFFFFFFl) ^ salt);
		long result = 0;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(longToBytes(input));
			for (int i = 0; i < digest.length; ++i) {
				// Even-index digest bytes are XORed in at bit 0 and odd-index bytes at bit 8,
				// folding the 16-byte digest toward a 16-bit value.
				result ^= digest[i] << ((i % 2) * 8);
			}
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the hash is 0 for every input.
			return 0;
		}
		return result;
	}

	public static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(x);
		return buffer.array();
	}

	public static void test() {
		Log.d("Flags text",
				"------------------------------------------------");
		Random rand = new Random();
		int ok = 0;
		int err = 0;
		// Uses 100 salts, each with 100 random set calls; each call adds one check result and 48
		// per-bit comparisons to the pass or fail counts.
		for (int i = 0; i < 100; ++i) {
			long salt = rand.nextLong();
			Flags flags= new Flags(salt);
			boolean[] boo = new boolean[48];
			for (int l = 0; l < 100; ++l) {
				int index = rand.nextInt(48);
				boolean value = rand.nextBoolean();
				boo[index] = value;
				flags.set(index, value);
				if (flags.checkData() == false) {
					Log.d("Flags test", "Fail (" + i + ", " + l + ") checkData: salt="+salt+" hash="+getHash(flags.getData(), salt)+" vs data>>>48="+(flags.getData()>>>48)+" data="+Long.toHexString(flags.getData()));
					err++;
				} else {
					ok++;
				}
				for (int k = 0; k < 48; ++k) {
					if (flags.get(k) != boo[k]) {
						Log.d("Flags test", "Fail ("+i+", "+l+") at index="+index+" value="+value+" k="+k+" "+flags.get(k)+"/"+boo[k]+" salt="+salt+" data="+Long.toHexString(flags.getData()));
						err++;
					} else {
						ok++;
					}
				}
			}
		}
		Log.d("Flags text", "End. Pass="+ok+" Fail="+err);
		Log.d("Flags text",
				"------------------------------------------------");
		
		Log.d("Flags test", "+++ "+Long.toHexString(0xFFFFFFFFFFFFFFFFl)+" "+Long.toString(0xFFFFFFFFFFFFFFFFl));
		Log.d("Flags test", "+++ "+Long.toHexString(0xFFFFFFFFFFFFFFl)+" "+Long.toString(0xFFFFFFFFFFFFFFl));
		Log.d("Flags test", "+++ "+Long.toHexString(0xFFFFl)+" "+Long.toString(0xFFFFl));
		Log.d("Flags test", "+++ "+Short.toString((short)0xFFFF));
		
		long x = 0xD000045400400020l;
		long m = 0x0000FFFFFFFFFBFFl;
		long r = 0x0000045400400020l;
		Log.d("Flags test", "+++ x="+Long.toHexString(x));
		Log.d("Flags test", "+++ m="+Long.toHexString(m));
		Log.d("Flags test", "+++ r="+Long.toHexString(r));
	}
}
