/*
 * Scrambles media so it cannot be read as-is, either a byte array in memory or a file on disk, by
 * XOR-ing fixed 1000-byte blocks instead of the whole content. encryptFile flips the bits of three
 * blocks (head, middle, tail) through xor and then appends the FLAG bytes as a marker. decryptFile
 * cuts that marker off before calling xor again, and isEncrypted looks for it at the end of the
 * file. Because XOR is its own inverse, the same routine both encrypts and decrypts. All file
 * methods are static synchronized, so they share the class lock and never run at the same time.
 */
package net.fenvofen.middleschool.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Xor加解密
 * 文件尾追加标志串用来判断文件是否为密
 * 使用xor（1000字节）对文件头 文件中间 文件尾进行加解密
 *
 */
public class XorUtils {

	/**
	 * Marker written after the scrambled data; its byte length is what decryptFile truncates and
	 * what isEncrypted reads back from the end of the file.
	 */
	private final static String FLAG = "http://www.app.example"; // 校验文件是否加密

	/*
	 * 加解密 语音文件
	 */
	public static byte[] encryptVoice(char c, byte[] src) {
		try {
			int i;

			// Works in place on src and returns the same array, XOR-ing the first and last 1000
			// bytes with the low 8 bits of c. For a 1500-byte array the two loops overlap on
			// 500..999, so those bytes are flipped twice and end up unchanged. An array shorter
			// than 1000 throws inside the loop, which is caught here and yields null after some
			// bytes were already changed.
			for (i = 0; i < 1000; i++) {
				src[i] = (byte) (src[i] ^ c);
			}
			
			for (i = src.length - 1000; i < src.length; i++) {
				src[i] = (byte) (src[i] ^ c);
			}
			
			return src;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;

	}
	/**
	 * Same steps as encryptVoice; XOR with the same c restores the original bytes.
	 */
	public static byte[] decryptVoice(char c, byte[] src) {
		try {
			int i;
			for (i = 0; i < 1000; i++) {
				src[i] = (byte) (src[i] ^ c);
			}
			
			for (i = src.length - 1000; i < src.length; i++) {
				src[i] = (byte) (src[i] ^ c);
			}
			
			return src;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;

	}

	/**
	 * 加密文件
	 * 
	 * @param path
	 */
	public static synchronized void encryptFile(String path) {
		if (path != null) {
			// 异或加密
			xor(path);
			// 追加加密标志
			File file = new File(path);
			if (file.exists()) {
				try {
					RandomAccessFile dest = new RandomAccessFile(file, "rwd");
					// Seeking to the current length turns the write into an append, after xor has
					// already run on the unmarked length.
					dest.seek(file.length());
					// 在文件尾追加加密标志位
					dest.write(FLAG.getBytes());
					dest.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 解密文件
	 * 
	 * @param path
	 */
	public static synchronized void decryptFile(String path) {
		if (path != null) {
			int flaglength = FLAG.length();

			// 解密前先把标志位裁减掉
			File file = new File(path);
			if (file.length() > 0) {
				try {
					// Append mode opens the file without emptying it, so truncate can remove just
					// the trailing marker. The marker must go before xor so that xor sees the same
					// length it saw during encryption.
					FileOutputStream fos = new FileOutputStream(file, true);

					FileChannel outChan = fos.getChannel();
					outChan.truncate(file.length() - flaglength);
					outChan.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// 异或解密
				xor(path);
			}
		}
	}

	private synchronized static void xor(String path) {
		File file = new File(path);

		if (file.exists()) {
			byte[] bis = new byte[1000];
			try {
				long s = System.currentTimeMillis();
				RandomAccessFile rs = new RandomAccessFile(file, "rwd");
				int i;

				// 文件头
				rs.seek(0);
				rs.read(bis);
				// XOR with 0xFFFFFFFF inverts all 8 bits of each byte, e.g. 0x0F becomes 0xF0, and
				// doing it again restores 0x0F.
				for (i = 0; i < bis.length; i++) {
					bis[i] = (byte) (bis[i] ^ 0xFFFFFFFF);
				}
				rs.seek(0);
				rs.write(bis, 0, bis.length);

				// 文件中间
				long middle = file.length() / 2 - 500;
				// The middle and tail offsets depend on the file length. For a 10000-byte file the
				// middle block covers 4500..5499 and the tail block covers 9000..9999.
				rs.seek(middle); 
				rs.read(bis);
				for (i = 0; i < bis.length; i++) {
					bis[i] = (byte) (bis[i] ^ 0xFFFFFFFF);
				}
				rs.seek(middle);
				rs.write(bis, 0, bis.length);

				// 文件结尾
				long tail = file.length() - 1000; 
				rs.seek(tail);  
				rs.read(bis);
				for (i = 0; i < bis.length; i++) {
					bis[i] = (byte) (bis[i] ^ 0xFFFFFFFF);
				}
				rs.seek(tail);
				rs.write(bis, 0, bis.length);

				long e = System.currentTimeMillis();
				System.out.println("用时ms:" + (e - s));
				rs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断文件是否进行了加密
	 * 
	 * @param path
	 */
	public synchronized static boolean isEncrypted(String path) {
		// Stays true when the file is missing or reading fails, so only a readable file without
		// the trailing marker reports false.
		boolean encrypted = true;
		int flaglength = FLAG.length();

		File file = new File(path);
		if (file.exists()) {
			try {
				RandomAccessFile dest = new RandomAccessFile(file, "rws");
				dest.seek(file.length() - flaglength);
				byte[] flagbuf = new byte[flaglength];
				dest.read(flagbuf);
				String text = new String(flagbuf);
				dest.close();
				
				if (text.equals(FLAG)) {
					encrypted = true;
					System.out.println("secret. ");
				} else {
					encrypted = false;
					System.out.println("plain. ");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			
			
		}
		
		return encrypted;
	}

}
