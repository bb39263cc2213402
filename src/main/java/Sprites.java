/*
 * Static helpers for device checks, digit drawing from a strip image, record-store persistence,
 * random numbers and URL encoding. saveRecord appends a random key byte and a checksum slot,
 * scrambles the payload and stores it at a fixed record id; readRecord reverses the scrambling and
 * returns a stream only when the checksum matches. Random, profile and property lookups keep small
 * lazily filled state in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Sprites {

	public static boolean vibrationEnabled = true;
	public static boolean soundEnabled = true;
	private static Random random = null;
	private static int profileCache = 0;
	private static final char[] hexDigits = {
                '0','1','2','3','4','5','6','7',
                '8','9','A','B','C','D','E','F'
	};

	public static boolean isClassAvailable(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// draw a number using a digit strip image (10x1 or 2x5 grid)
	public static void drawNumber(int value, int number, Graphics gfx,
		int x, int y, Image img, boolean isVertical) {
		// Draws the lowest number digits of value with leading zeros, one cell at a time through a
		// clip window; a count of zero draws nothing, and the clip is left on the last cell.
		if ((img == null) || (gfx == null)) {
			return;
		}
		int picW = img.getWidth();
		int picH = img.getHeight();
		int digitW;
		int digitH = picH;
		// Vertical strips are 2 columns by 5 rows; y starts one cell up so the first step lands on
		// the given y, and later digits go downward.
		if (isVertical) {
			digitH = picH / 5;
			digitW = picW / 2;
			y -= digitH;
		} else {
			// Horizontal strips are 10 cells wide; x starts past the rightmost digit and steps
			// left. E.g. value 305, count 4, cell width 8, x 0 draws 5 at 24, 0 at 16, 3 at 8 and
			// 0 at 0.
			digitW = picW / 10;
			x += digitW * number;
		}
		while (number > 0) {
			int digit = value % 10;
			value = value / 10;
			if (isVertical) {
				y += digitH;
			} else {
				x -= digitW;
			}
			gfx.setClip(x, y, digitW, digitH);
			if (isVertical) {
				// Digit d sits in column d/5, row d%5, so 7 comes from column 1, row 2; the image
				// is shifted so that cell meets the clip.
				gfx.drawImage(img, x - (digit / 5) * digitW,
					y - (digit % 5) * digitH,
					(Graphics.TOP | Graphics.LEFT));
			} else {
				gfx.drawImage(img, x - digit * digitW, y,
					(Graphics.TOP | Graphics.LEFT));
			}
			number--;
		}
	}

	// save records via MIDP RS
	public static void saveRecord(String name, int recordId,
		ByteArrayOutputStream out) {
		// Appends two bytes to the caller's stream, then stores the scrambled bytes at recordId;
		// errors are swallowed and the store is closed either way.
		RecordStore rs = null;
		try {
			int ix;
			rs = RecordStore.openRecordStore(name, true);
			byte[] rec = null;
			// The random key byte changes the scrambling between saves; the zero after it reserves
			// the checksum slot.
			int key = (byte) nextRandom();
			out.write((byte) key);
			out.write((byte) 0);
			rec = out.toByteArray();
			key = rec.length;
			// scramble the payload and store a checksum in the last byte
			byte prev = (byte) (key + rec[key - 2]);
			// From the last payload byte to the first, each byte is XORed with a running value
			// seeded from the length and key byte, which then advances from the scrambled byte and
			// its index, as readRecord mirrors.
			for (ix = key - 3; ix >= 0; ix--) {
				rec[ix] = (byte) (rec[ix] ^ prev);
				prev = (byte) (prev + (rec[ix] + ix) * 6 + 13);
			}
			// The final running value XORed with the length is the checksum readRecord compares.
			rec[key - 1] = (byte) (prev ^ (byte) key);
			key = rs.getNumRecords();
			key++;
			// Pads with empty records until recordId is next; e.g. with 2 records and recordId 5,
			// records 3 and 4 are added empty, then 5 holds the data. An existing id is
			// overwritten.
			while (key < recordId) {
				rs.addRecord(null, 0, 0);
				key++;
			}
			if (key > recordId) {
				rs.setRecord(recordId, rec, 0, rec.length);
			} else {
				rs.addRecord(rec, 0, rec.length);
			}
		} catch (Exception ex) {
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	public static DataInputStream readRecord(String name, int recordId) {
		int key, ix;
		DataInputStream dis = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() >= recordId) {
				// A record too short to hold the key and checksum bytes throws, so the method
				// returns null.
				byte[] rec = rs.getRecord(recordId);
				key = rec.length;
				// unscramble the payload and verify the checksum
				byte prev = (byte)
					(key + rec[key - 2]);
				for (ix = key - 3; ix >= 0; ix--) {
					rec[ix] = (byte) (rec[ix] ^ prev);
					// The byte is XORed back first, so prev ^ rec[ix] recovers the scrambled byte
					// the encoder used.
					prev = (byte) (prev + ((prev ^
						rec[ix]) + ix) * 6 + 13);
				}
				if (rec[key - 1] == (byte) (prev ^
					(byte) key)) {
					dis = new DataInputStream
						(new ByteArrayInputStream(rec));
				}
			}
		} catch (Exception ex) {
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return dis;
	}

    /**
     * Returns the long previously stored at recordId, or 0 if it is absent or not 8 bytes long,
     * then stores the current time in milliseconds there.
     */
    public static long loadLongRecord(String name, int recordId) {
        long res = 0, tm;
        byte[] rec;
        RecordStore rs = null;
        try {
            int recCount;
            rs = RecordStore.openRecordStore(name, true);
            recCount = rs.getNumRecords();
            // get old timestamp
            if (recCount >= recordId) {
                rec = rs.getRecord(recordId);
                if ((rec != null) && (rec.length == 8)) {
                    // Bytes are little-endian: reading from index 7 down and shifting left puts
                    // rec[0] in the lowest byte.
                    recCount = 7;
                    while (recCount >= 0) {
                        res = res << 8;
                        res = res | (((long) rec[recCount])
                                & 0xFF);
                        recCount--;
                    }
                }
            }
            // save new timestamp
            tm = System.currentTimeMillis();
            rec = new byte[8];
            recCount = 0;
            while (recCount < 8) {
                rec[recCount] = (byte) (tm & 0xFF);
                tm = tm >>> 8;
                recCount++;
            }
            recCount = rs.getNumRecords();
            recCount++;
            while (recCount < recordId) {
                rs.addRecord(null, 0, 0);
                recCount++;
            }
            if (recCount > recordId) {
                rs.setRecord(recordId, rec, 0, rec.length);
            } else {
                rs.addRecord(rec, 0, rec.length);
            }
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return res;
    }

	// try to load image from classpath
	public static Image loadImage(String name) {
		Image result = null;
		try {
			result = Image.createImage(name);
		} catch (Exception ex) {
		}
		return result;
	}

    public static boolean isMidp2() {
        String txt;
        if (profileCache == 0) {
            txt = getSystemProperty("microedition.profiles");
            profileCache = (((txt != null) &&
                (txt.indexOf("MIDP-2.0") >= 0)) ? 1 : -1);
        }
        if (profileCache > 0) {
            return true;
        }
        return false;
    }

    public static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // Masking keeps 16 bits, so results run from 0 to 65535; saveRecord keeps only the low
        // byte.
        return random.nextInt() & 0xFFFF;
    }

    private static String getSystemProperty(String propName) {
        String info;
        try {
            info = System.getProperty(propName);
            if ((info == null) || (info.length() <= 0)) {
                return null;
            }
            return info;
        } catch (Throwable th) {
        }
        return null;
    }

    private static String stripControlChars(String str) {
        if (str == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(str.length());
        int index = 0;
        char c;
        while (index < str.length()) {
            c = str.charAt(index);
            if ((c >= ' ') && (c < 127)) {
                buf.append(c);
            }
            index++;
        }
        return buf.toString();
    }

    public static String getDeviceInfo() {
        String result, imei;
        // Builds the platform, then the first device identifier found among several property
        // names, then the locale, separated by spaces; missing parts are skipped and a missing
        // platform becomes Unknown.
        result = getSystemProperty("microedition.platform");
        if (result == null) {
            result = "Unknown";
        }
        imei = getSystemProperty("IMEI");
        if (imei == null) {
            imei = getSystemProperty("phone.imei");
        }
        if (imei == null) {
            imei = getSystemProperty("com.siemens.IMEI");
        }
        if (imei == null) {
            imei = getSystemProperty("com.siemens.mp.imei");
        }
        if (imei == null) {
            imei = getSystemProperty("com.sonyericsson.IMEI");
        }
        if (imei == null) {
            imei = getSystemProperty("com.sonyericsson.imei");
        }
        if (imei == null) {
            imei = getSystemProperty("com.nokia.IMEI");
        }
        if (imei != null) {
            result = result + ' ' + imei;
        }
        imei = getSystemProperty("microedition.locale");
        if (imei != null) {
            result = result + ' ' + imei;
        }
        return stripControlChars(result);
    }

    private static void appendHexByte(StringBuffer bld, int c) {
        bld.append('%');
        bld.append(hexDigits[(c >>> 4) & 0x0F]);
        bld.append(hexDigits[c & 0x0F]);
    }

    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(2 * str.length());
        int index = 0;
        char ch;
        while (index < str.length()) {
            ch = str.charAt(index);
            if ((((ch >= 'A') && (ch <= 'Z')) ||
                ((ch >= 'a') && (ch <= 'z')) ||
                ((ch >= '0') && (ch <= '9')) || (ch == '.') ||
                (ch == '-'))) {
                buf.append(ch);
            } else if (ch == ' ') {
                // spaces become '+'
                buf.append('+');
            } else {
                // url-encode the other characters as UTF-8
                if (ch < 128) {
                    appendHexByte(buf, ch);
                } else if (ch < 2048) {
                    // E.g. é (233): 192|3 = 0xC3 and 128|41 = 0xA9, giving %C3%A9.
                    appendHexByte(buf, 192 | (ch >>> 6) & 31);
                    appendHexByte(buf, 128 | ch & 63);
                } else  {
                    // Characters from 2048 up take three bytes.
                    appendHexByte(buf, 224 | (ch >>> 12) & 15);
                    appendHexByte(buf, 128 | (ch >>> 6) & 63);
                    appendHexByte(buf, 128 | ch & 63);
                }
            }
            index++;
        }
        return buf.toString();
    }

}
