/*
 * Static helpers that move bytes and text between assets, files and streams, find a directory
 * holding a set of names, read a file's tail, and create symbolic links by running a shell
 * command. The text readers build strings line by line and add a newline after each line. The copy
 * helpers either transfer through file channels or loop over a 1024-byte buffer. Each method opens
 * and closes its own streams, except copyStream, which leaves both streams open for the caller.
 */
package com.bravotec.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

public class Files {

	static public String fileFromAssetFolderToString(String fileName, Context context) throws IOException {
		InputStream stream = context.getAssets().open(fileName);
		// The buffer is sized from available() and filled by a single read, so the result holds
		// only what that read returned; Math.max turns a -1 end-of-stream result into an empty
		// string.
		int size = stream.available();
		byte[] buffer = new byte[size];
		int read = stream.read(buffer);
		stream.close();

		return new String(buffer, 0, Math.max(0, read));
	}

	static public void copyFile(File src, File dest) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dest).getChannel();
		try {
			// Transfers the whole source length starting at offset 0; the finally block closes
			// both channels whether or not this throws.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	static public void copyStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int count = in.read(buffer);
		// read returns -1 only at end of stream, so each pass writes exactly the count just read.
		while (count != -1) {
			out.write(buffer, 0, count);
			count = in.read(buffer);
		}
	}

	static public void inputStreamToFile(InputStream inputStream, String path)
			throws IOException {
		// write the inputStream to a FileOutputStream
		File file = new File(path);
		// The true argument opens the file in append mode, so existing content at path is kept and
		// the stream bytes go after it.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file,
				true));

		copyStream(inputStream, out);

		out.close();
	}

	public static String inputStreamToString(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				4096);
		StringBuilder sb = new StringBuilder();

		String line;
		// readLine strips line terminators, so every line, including the last, ends with a single
		// "\n" in the result.
		while ((line = reader.readLine()) != null)
			sb.append(line + "\n");

		reader.close();
		return sb.toString();
	}

	public static String find(String[] files, String[] folders) {
		final LinkedList<File> ll = new LinkedList<File>();
		for (String name : folders)
			ll.add(new File(name));
		// Entries are pushed with addFirst, so the search goes depth first. The first directory
		// whose canonical path contains every name in files is returned, or null once every entry
		// has been visited. An exception for one entry, such as the NullPointerException when
		// listFiles returns null for a plain file, is dropped and the loop moves on.
		while (!ll.isEmpty()) {
			File dir = ll.removeFirst();
			try {
				String name = dir.getCanonicalPath();

				boolean bContained = true;
				for (String file : files) {
					File cur = new File(name + "/" + file);
					if (!cur.exists()) {
						bContained = false;
						break;
					}
				}

				if (bContained) {
					return name;
				}

				for (File file : dir.listFiles())
					ll.addFirst(file);
			} catch (Exception e) {

			}
		}
		return null;
	}

	/**
	 * Reads the content of the file back into a string.
	 * 
	 * @param device
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	static public String readFileToString(File device)
			throws FileNotFoundException, IOException {
		StringBuffer readData = new StringBuffer();

		// Android Reading
		BufferedReader br = new BufferedReader(new FileReader(device));
		while (br.ready())
			readData.append(br.readLine() + "\n");
		br.close();
		return readData.toString();
	}

	static public void writeStringToFile(String data, File file)
			throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		bw.write(data);
		bw.close();
	}

	/**
	 * Returns the last maxLength bytes of the file as a string.
	 */
	public static String tail(File file, int maxLength) throws IOException {
		// For a 100-byte file and maxLength 30 this skips 70 bytes and reads up to 30; a 10-byte
		// file skips nothing and returns all 10 bytes.
		long tail = Math.max(0, file.length() - maxLength);
		FileInputStream fis = new FileInputStream(file);
		fis.skip(tail);
		byte[] lastBytes = new byte[maxLength];
		int read = fis.read(lastBytes);
		fis.close();
		return new String(lastBytes, 0, Math.max(0, read));
	}

	/**
	 * Creates a symbolic link.
	 * 
	 * 
	 * @param target
	 *            the path to target
	 * @param link
	 *            the symbolic link
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void createSymbolicLink(String target, String link)
			throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(
				new String[] { "ln", "-s", target, link });
		// Blocks until ln exits before the process is destroyed.
		process.waitFor();
		process.destroy();
	}
}
