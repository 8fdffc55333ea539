import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

// Writes the game's resources into a directory (the build's class output): the UI and world files
// (UiResources, WorldResources), the exit page image and silent sound placeholders.
// Usage: java ResourceGenerator <output dir>
public final class ResourceGenerator {

	// names SoundManager opens
	static final String[] MUSIC = {"piantou.mid", "haidi.mid", "shandong.mid", "BOSS.mid"};
	static final String[] SFX = {"jian.wav"};

	private ResourceGenerator() {
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		UiResources.write(dir);
		TableResources.write(dir);
		WorldResources.write(dir);
		writePng(new File(dir, "gplus/exit.png"), 240, 320, 0x202040);
		for (int i = 0; i < MUSIC.length; i++) {
			write(new File(dir, MUSIC[i]), silentMidi());
		}
		for (int i = 0; i < SFX.length; i++) {
			write(new File(dir, SFX[i]), silentWav());
		}
	}

	// a flat w x h PNG of one colour
	static byte[] flatPng(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void writePng(File file, int w, int h, int rgb) throws IOException {
		write(file, flatPng(w, h, rgb));
	}

	// type-0 MIDI, 96 ticks a quarter: one track holding only its end, 768 ticks (4 s) in
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(5);
		// delta 768 (variable length 0x86 0x00), then end of track
		out.write(new byte[] {(byte) 0x86, 0x00, (byte) 0xFF, 0x2F, 0x00});
		return bytes.toByteArray();
	}

	// PCM WAV, 8000 Hz mono 16-bit, 0.1 s of silence
	static byte[] silentWav() throws IOException {
		int rate = 8000;
		int samples = rate / 10;
		int dataLen = samples * 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + dataLen));
		out.writeBytes("WAVE");
		out.writeBytes("fmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));          // PCM
		out.writeShort(Short.reverseBytes((short) 1));          // channels
		out.writeInt(Integer.reverseBytes(rate));
		out.writeInt(Integer.reverseBytes(rate * 2));           // byte rate
		out.writeShort(Short.reverseBytes((short) 2));          // block align
		out.writeShort(Short.reverseBytes((short) 16));         // bits per sample
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(dataLen));
		out.write(new byte[dataLen]);
		return bytes.toByteArray();
	}

	static void write(File file, byte[] data) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
