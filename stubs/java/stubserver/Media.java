package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stub server's files, made from their names: a .png is one solid colour (its size taken
 * from a "_WxH" in the name, else 160x100), anything else (.mp4 ads, .apk games and updates) a
 * few KB of bytes that the name fixes. Also the captcha picture and the QR code picture.
 */
class Media {
	private static final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();
	private static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)\\.");

	static byte[] file(String name) {
		byte[] data = cache.get(name);
		if (data == null) {
			int hash = name.hashCode();
			if (name.endsWith(".png")) {
				Matcher mt = SIZE.matcher(name);
				boolean sized = mt.find();
				int w = sized ? Integer.parseInt(mt.group(1)) : 160;
				int h = sized ? Integer.parseInt(mt.group(2)) : 100;
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(hash & 0xffffff));
				g.fillRect(0, 0, w, h);
				g.dispose();
				data = png(img);
			} else {
				data = new byte[2048 + Math.abs(hash % 4096)];
				new Random(hash).nextBytes(data);
			}
			cache.put(name, data);
		}
		return data;
	}

	static String contentType(String name) {
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".mp4"))
			return "video/mp4";
		if (name.endsWith(".apk"))
			return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	/** The captcha picture: the code in dark characters on a light ground with a few lines. */
	static byte[] captcha(String code) {
		BufferedImage img = new BufferedImage(24 * code.length() + 16, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xf0f0e0));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		Random r = new Random(code.hashCode());
		g.setColor(new Color(0x9090c0));
		for (int i = 0; i < 4; i++)
			g.drawLine(r.nextInt(img.getWidth()), r.nextInt(40), r.nextInt(img.getWidth()), r.nextInt(40));
		g.setColor(new Color(0x202060));
		try {
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
			g.drawString(code, 8, 30);
		} catch (Throwable noFonts) {
			segments(g, code);
		}
		g.dispose();
		return png(img);
	}

	// Segments a..g of a seven-segment digit: top, upper right, lower right, bottom, lower left,
	// upper left, middle.
	private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

	/** Draws the digits of text as seven-segment figures (for a machine with no fonts). */
	private static void segments(Graphics2D g, String text) {
		g.setStroke(new BasicStroke(3));
		for (int i = 0; i < text.length(); i++) {
			int d = Character.digit(text.charAt(i), 10);
			int bits = d < 0 ? 0x40 : DIGITS[d], x = 10 + 24 * i, y = 8, w = 14, h = 12;
			int[][] seg = {{x, y, x + w, y}, {x + w, y, x + w, y + h}, {x + w, y + h, x + w, y + 2 * h},
					{x, y + 2 * h, x + w, y + 2 * h}, {x, y + h, x, y + 2 * h}, {x, y, x, y + h}, {x, y + h, x + w, y + h}};
			for (int s = 0; s < 7; s++)
				if ((bits & (1 << s)) != 0)
					g.drawLine(seg[s][0], seg[s][1], seg[s][2], seg[s][3]);
		}
	}

	/** A QR code of text, size pixels square, black on white. */
	static byte[] qr(String text, int size) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
		return png(img);
	}

	static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
