package hu.lantevio.android.sundayopen.util;

import java.text.Normalizer;

/**
 * Folds case and accents for search matching: "Árpád Út" gives "arpad ut", and ő, ű give o, u.
 * Each char maps to exactly one char, so match positions found in the normalized string are
 * valid in the original one (ShopListAdapter highlights at those offsets).
 */
public final class MyNormalizer {

    private MyNormalizer() { }

    /**
     * Null stays null. A char is decomposed (NFD), its base letter is kept without the combining
     * marks, and lower-cased. Chars with no decomposition, including lone combining marks and
     * surrogates, are only lower-cased.
     */
    public static String normalize(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = new char[str.length()];
        for (int i = 0; i < chars.length; i++) {
            char c = str.charAt(i);
            if (c >= 128 && !Character.isSurrogate(c)) {
                String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                if (decomposed.length() > 0) {
                    c = decomposed.charAt(0);
                }
            }
            chars[i] = Character.toLowerCase(c);
        }
        return new String(chars);
    }
}
