/*
 * Static helpers for text, random picks, rounding, array lookups and fixed-point arithmetic, where
 * a value v is stored as v * 1000000. fixedDivide, fixedMultiply, toFixed and toInt work on that
 * scale, and wrapText builds on splitWords. Shared state is one Random and fractionScale, which
 * the static block sets to 100000.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

public final class Utilities {
    private static Random random = new Random();
    private static int fractionScale;

    static {
        fractionScale = 1;
        for (int i = 0; i < 5; i++) {
            fractionScale *= 10;
        }
    }
    
    /**
     * Returns 1 only when a is greater than b; equal or smaller both give 0, never a negative
     * value.
     */
    public static int compare(int a, int b) {
    	if(a <= b) return 0;
    	return 1;
    }

    /**
     * Replaces every copy of %iU with values[i].toString(), so "%0U of %1U" with {3, 5} gives "3
     * of 5"; a null array leaves text unchanged.
     */
    public static String format(String text, Object[] values) {
        if (values != null) {
            for (int index = 0; index < values.length; ++index) {
                String placeholder = new StringBuffer().append("%").append(index).append("U").toString();
                String replacement = values[index].toString();
                int position;
                do {
                    if ((position = text.indexOf(placeholder)) < 0) continue;
                    text = new StringBuffer().append(text.substring(0, position)).append(replacement).append(text.substring(position + placeholder.length())).toString();
                } while (position >= 0);
            }
        }
        return text;
    }

    /**
     * Counts delimiters first to size the array exactly. Adjacent delimiters give empty strings,
     * so "a,,b" on "," gives {"a", "", "b"}.
     */
    public static String[] split(String text, String delimiter) {
        int position;
        int count = 1;
        for (position = text.indexOf(delimiter); position >= 0; position = text.indexOf(delimiter, position + delimiter.length())) {
            count++;
        }
        String[] parts = new String[count];
        count = 0;
        for (position = text.indexOf(delimiter); position >= 0; text = text.substring(position + delimiter.length()), position = text.indexOf(delimiter), ++count) {
            parts[count] = text.substring(0, position);
        }
        parts[count] = text;
        return parts;
    }

    public static int clamp(int n, int min, int max) {
        if (n < min) {
            return min;
        }
        if (n > max) {
            return max;
        }
        return n;
    }

    /**
     * Runs of spaces produce no empty words, so "a  b" gives {"a", "b"}. An all-space text still
     * yields one empty string, because the last piece is added once no space remains.
     */
    public static String[] splitWords(String text) {
        String trimmed = text.trim();
        Vector words = new Vector();
        int start = 0;
        int position = 0;
        while (position >= 0) {
            if ((position = trimmed.indexOf(' ', start)) == -1) {
                words.addElement(trimmed.substring(start, trimmed.length()));
                continue;
            }
            if (start + 1 > position) {
                start = position + 1;
                continue;
            }
            words.addElement(trimmed.substring(start, position));
            start = position + 1;
        }
        String[] result = new String[words.size()];
        for (int i = 0; i < words.size(); ++i) {
            result[i] = (String)words.elementAt(i);
        }
        return result;
    }

    /**
     * Inclusive range from min to max; the maximum comes first among the arguments.
     */
    public static int randomInt(int max, int min) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int randomElement(int[] array) {
        return array[Utilities.randomInt(array.length - 1, 0)];
    }

    /**
     * Rounds to the nearest multiple of 20 with ties away from zero: 29 gives 20, 30 gives 40, -9
     * gives 0, -15 gives -20. Negative n takes the lower branches because % keeps the sign of n.
     */
    public static int roundToTwenty(int n) {
        int remainder;
        if ((remainder = n % 20) == 0) {
            return n;
        }
        if (remainder > 0) {
            if (remainder < 10) {
                return n - remainder;
            }
            return n + (20 - remainder);
        }
        if (Math.abs(remainder) < 10) {
            return n - remainder;
        }
        return n - (remainder + 20);
    }

    /**
     * Without an "=" indexOf returns -1, so the whole text comes back.
     */
    public static String valueAfterEquals(String text) {
        return text.substring(text.indexOf("=") + 1);
    }

    /**
     * Carriage returns are dropped, so CRLF and LF lines read alike; null comes back only at end
     * of stream, and an empty line gives "".
     */
    public static String readLine(InputStreamReader reader) throws IOException {
        int readByte = reader.read();
        if (readByte == -1) {
            return null;
        }
        StringBuffer line = new StringBuffer("");
        while (readByte != -1 && readByte != '\n') {
            if (readByte != '\r') {
                line.append((char)readByte);
            }
            readByte = reader.read();
        }
        return line.toString();
    }

    /**
     * Greedy wrap into at most 300 lines: a word joins the line only while the joined text
     * measures strictly under maxWidth, so a word wider than maxWidth still gets a line of its
     * own.
     */
    public static String[] wrapText(String text, int maxWidth, TextRenderer font) {
        int lineCount = 1;
        String[] lines = new String[300];
        String[] words = Utilities.splitWords(text);
        for (int w = 0; w < words.length; ++w) {
            if (lines[lineCount - 1] == null) {
                lines[lineCount - 1] = words[w];
            } else if (font.getStringWidth(new StringBuffer().append(lines[lineCount - 1]).append(" ").append(words[w]).toString()) < maxWidth) {
                lines[lineCount - 1] = new StringBuffer().append(lines[lineCount - 1]).append(" ").append(words[w]).toString();
            } else {
                ++lineCount;
                lines[lineCount - 1] = words[w];
            }
            int newlinePos;
            // Words split only on spaces, so a newline can sit inside one. "x" followed by
            // "ab\ncd" becomes "x ab" and "cd". A leading newline leaves a line holding just "\n".
            while ((newlinePos = lines[lineCount - 1].indexOf('\n')) != -1) {
                if (newlinePos == 0) {
                    lines[lineCount] = lines[lineCount - 1].substring(1);
                    lines[lineCount - 1] = "\n";
                    ++lineCount;
                    continue;
                }
                // A trailing newline stays on the line; nothing follows it to split off.
                if (newlinePos == lines[lineCount - 1].length() - 1) break;
                lines[lineCount] = lines[lineCount - 1].substring(newlinePos + 1);
                lines[lineCount - 1] = lines[lineCount - 1].substring(0, newlinePos);
                ++lineCount;
            }
        }
        String[] result = new String[lineCount];
        for (int i = 0; i < result.length; ++i) {
            result[i] = lines[i];
        }
        return result;
    }

    /**
     * Matches by reference within items[start] to items[start + count - 1]; -1 when absent.
     */
    private static int indexOfIdentity(Object[] items, int start, int count, Object target) {
        for (int i = start; i < start + count; i++) {
            if (items[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An absent target counts as -1, so it is reported before any present object.
     */
    public static boolean isBefore(Object[] items, int start, int count, Object target, Object before) {
        if (Utilities.indexOfIdentity(items, start, count, target) < Utilities.indexOfIdentity(items, start, count, before)) {
            return true;
        }
        return false;
    }

    /**
     * Expects element to lie after beforeElement. The entries between them shift one place right,
     * so moving D before B in [A, B, C, D] gives [A, D, B, C].
     */
    public static void moveBefore(Object[] arr, int start, int count, Object element, Object beforeElement) {
        int idx = indexOfIdentity(arr, start, count, element);
        int idxBefore = indexOfIdentity(arr, start, count, beforeElement);
        for (int i = idx; i > idxBefore; i--) {
            arr[i] = arr[i - 1];
        }
        arr[idxBefore] = element;
    }

    /**
     * Returns the fixed-point quotient of two fixed-point values; a divisor of 1000000 (1.0)
     * returns the dividend as is.
     */
    public static long fixedDivide(long multiFixDividend, long fixDividend) {
        long num1 = multiFixDividend,
        num2 = fixDividend;
        if (fixDividend == 1000000) {
            return multiFixDividend;
        }
        // Two whole values drop the scale, so 16000000 / 1000000000 becomes 16 / 1000 and yields
        // 16000.
        if (fractionPart(multiFixDividend) == 0 && fractionPart(fixDividend) == 0) {
            num1 = multiFixDividend / 1000000;
            num2 = fixDividend / 1000000;
        } else {
            // Dividing both operands by the same power of ten keeps the ratio while keeping num1 *
            // 1000000 smaller.
            while (num1 % 10 == 0 && num2 % 10 == 0) {
                num1 /= 10;
                num2 /= 10;
            }
            if (Math.abs((int)(num1 / 1000000)) > 100000 && Math.abs((int)(num2 / 1000000)) > 100) {
                num1 /= fractionScale;
                num2 /= fractionScale;
            } else if (Math.abs((int)(num1 / 1000000)) > 100000 && Math.abs((int)(num2 / 1000000)) > 1) {
                num1 /= fractionScale / 100;
                num2 /= fractionScale / 100;
            } else {
                Math.abs(Math.abs(num1) - Math.abs(num2));
            }
        }
        return num1 * 1000000 / num2;
    }

    /**
     * Walks the six fraction digits from least significant, adding value * digit and dividing by
     * ten each step, then adds value times the whole part. For value 1000 and factor 16000 the
     * steps give 0, 0, 0, 600, 160, 16. The sign of factor is applied at the end.
     */
    public static long fixedMultiply(long value, long factor) {
        int whole = (int)(factor / 1000000);
        long accumulator = 0;
        int multiplier = 1;
        long fraction = (int)Math.abs(factor - whole * 1000000L);
        boolean isNegative = false;
        if (factor < 0) {
            isNegative = true;
        }
        if (fraction != 0) {
            for (int j = 1; j < 7; ++j) {
                long digit = fraction / multiplier % 10;
                multiplier *= 10;
                accumulator = (accumulator + value * digit) / 10;
            }
        }
        accumulator += value * Math.abs(whole);
        if (isNegative) {
            accumulator = -accumulator;
        }
        return accumulator;
    }

    /**
     * Truncates toward zero: -1500000 gives -1.
     */
    public static int toInt(long fixedValue) {
        return (int)(fixedValue / 1000000);
    }

    /**
     * Only inputs within about ±2147 fit, since the product must stay in an int.
     */
    public static int toFixed(int intValue) {
        return intValue * 1000000;
    }

    /**
     * Absolute value of the six fraction digits, so 2500000 gives 500000.
     */
    private static int fractionPart(long fixedValue) {
        return (int)Math.abs(fixedValue - (int)(fixedValue / 1000000) * 1000000L);
    }

    /**
     * rect holds x, y, width, height with inclusive edges, so {0, 0, 10, 10} contains (10, 10).
     */
    public static boolean rectContains(int px, int py, int[] rect) {
    	int rectX, rectY, rectW, rectH;
        rectX = rect[0];
        rectY = rect[1];
        rectW = rect[2];
        rectH = rect[3];
        if (px >= rectX && px <= rectX + rectW && py >= rectY && py <= rectY + rectH) {
            return true;
        }
        return false;
    }
}
