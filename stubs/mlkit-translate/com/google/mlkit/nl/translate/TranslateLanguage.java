// Stand-in for ML Kit's TranslateLanguage: a fixed list of language codes. Not the real library.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TranslateLanguage {
    public static final String CHINESE = "zh";
    public static final String CZECH = "cs";
    public static final String ENGLISH = "en";
    public static final String FRENCH = "fr";
    public static final String GERMAN = "de";
    public static final String ITALIAN = "it";
    public static final String JAPANESE = "ja";
    public static final String KOREAN = "ko";
    public static final String POLISH = "pl";
    public static final String PORTUGUESE = "pt";
    public static final String RUSSIAN = "ru";
    public static final String SLOVAK = "sk";
    public static final String SPANISH = "es";
    public static final String UKRAINIAN = "uk";

    private static final List<String> CODES = Arrays.asList(CHINESE, CZECH, ENGLISH, FRENCH, GERMAN,
        ITALIAN, JAPANESE, KOREAN, POLISH, PORTUGUESE, RUSSIAN, SLOVAK, SPANISH, UKRAINIAN);

    private TranslateLanguage() {}

    public static List<String> getAllLanguages() { return CODES; }

    /** The code for a tag such as "en" or "en-US", or null when the language is not offered. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String code = tag.split("[-_]", 2)[0].toLowerCase(Locale.ROOT);
        return CODES.contains(code) ? code : null;
    }
}
