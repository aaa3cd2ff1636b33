package unnamed;

public class CharUtils {

    static int toLowerAscii(int ch) {
        return (ch & (1 << 7)) == 0 && ch >= 'A' && ch <= 'Z' ? ch + ('a' - 'A') : ch;
    }

    public static int parseHex(String str) {
        int result = 0;
        for (int i = 0; i < str.length(); i++) {
            int val = CharUtils.hexDigitValue(str.charAt(i));
            if (val < 0) {
                break;
            }
            result = (result * 16) + val;
        }
        return result;
    }

    public static int decodeSurrogatePair(String str, int at) {
        int hi = (int) str.charAt(at);
        int lo = (int) str.charAt(at + 1);
        return (((hi & 0x3FF) << 10) | (lo & 0x3FF)) + 0x10000;
    }

    public static boolean isWhitespace(int ch) {
        switch (ch) {
            case ' ':
            case '\f':
            case '\n':
            case '\r':
            case '\t':
            case '\u000B':
            case '\u0085':
            case '\u00A0':
            case '\u1680':
            case '\u180E':
            case '\u2000':
            case '\u2001':
            case '\u2002':
            case '\u2003':
            case '\u2004':
            case '\u2005':
            case '\u2006':
            case '\u2007':
            case '\u2008':
            case '\u2009':
            case '\u200A':
            case '\u2028':
            case '\u2029':
            case '\u202F':
            case '\u205F':
            case '\u3000':
                return true;
            default:
                return false;
        }
    }

    public static boolean isHighSurrogate(int ch) {
        return 0xD800 <= ch && ch <= 0xDBFF;
    }

    public static boolean isLowSurrogate(int ch) {
        return 0xDC00 <= ch && ch <= 0xDFFF;
    }

    public static boolean isVariationSelector(int ch) {
        return (0x180B <= ch && ch <= 0x180D)
            || (0xFE00 <= ch && ch <= 0xFE0F)
            || (0xE0100 <= ch && ch <= 0xE01EF);
    }

    public static int hexDigitValue(int ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        ch = toLowerAscii(ch);
        if (ch >= 'a' && ch <= 'f') {
            return (ch - 'a') + 10;
        }
        return -1;
    }
}
