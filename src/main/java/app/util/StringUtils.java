/*
 * Static string helpers: a fixed letter and word-character test, counting of characters or
 * substrings within index bounds, one-character replacement and range removal by joining
 * substrings, and camel-case conversion. toCamelCase relies on isLetter and isWordChar to decide
 * which characters it keeps. No state is kept between calls.
 */
package app.util;

public class StringUtils {
//region char operations

  public static boolean isWordChar(int codePoint) {
    // Adds the ASCII digits to the characters accepted by isLetter.
    return isLetter(codePoint) || (codePoint >= '0' && codePoint <= '9');
  }

  public static boolean isWordChar(char character) {
    return isWordChar((int) character);
  }

  public static boolean isLetter(int codePoint) {
    // Accepts ASCII letters, the dollar sign, U+00B5, and U+00C0 through U+00FF except U+00D7 and
    // U+00F7; letters outside these ranges, such as Greek ones, return false.
    return (codePoint >= 'a' && codePoint <= 'z') || ((codePoint >= 'A' && codePoint <= 'Z') || (codePoint == '$') || (codePoint == '\u00B5') ||
      (codePoint >= '\u00C0' && codePoint <= '\u00D6') || (codePoint >= '\u00D8' && codePoint <= '\u00F6') ||
      (codePoint >= '\u00F8' && codePoint <= '\u00FF'));
  }

  public static boolean isLetter(char character) {
    return isLetter((int) character);
  }

  public static int countChar(char what, String where) {
    return countChar((int) what, where);
  }

  public static int countChar(char what, String where, int start, int end) {
    return countChar((int) what, where, start, end);
  }

  public static int countChar(int what, String where) {
    return countChar(what, where, 0, where.length());
  }

  public static int countChar(int what, String where, int start, int end) {
    int i = where.indexOf(what, start);
    int c = 0;

    // Counts matches that start before end; the search itself is not bounded, so the loop stops at
    // the first match at or past end. For a in banana with start 0 and end 4, the matches at 1 and
    // 3 count and the one at 5 does not, giving 2.
    while ((i != -1) && (i < end)) {
      i++;
      c++;
      i = where.indexOf(what, i);
    }

    return c;
  }
//endregion

//region occurrences

  public static int countOccurrences(String what, String where) {
    return countOccurrences(what, where, false);
  }

  public static int countOccurrences(String what, String where, int start, int end) {
    return countOccurrences(what, where, start, end, false);
  }

  public static int countOccurrences(String what, String where, int start, int end, boolean overlap) {
    // Without overlap, the search resumes after the whole match; with overlap, it resumes one
    // character later. So aa in aaaa counts 2 and 3 respectively. A match counts if it starts
    // before end, even when it runs past end.
    final int inc = overlap ? 1 : what.length();

    int i = where.indexOf(what, start);
    int c = 0;

    while ((i != -1) && (i < end)) {
      c++;
      i = where.indexOf(what, i + inc);
    }

    return c;
  }

  public static int countOccurrences(String what, String where, boolean overlap) {
    return countOccurrences(what, where, 0, where.length(), overlap);
  }

//endregion

//region misc
  public static String replaceCharAt(int inclusiveIndex, String insert, String into) {
    // Replaces the single character at inclusiveIndex with the whole insert string, which may be
    // longer, shorter or empty.
    return into.substring(0, inclusiveIndex).concat(insert).concat(into.substring(inclusiveIndex + 1));
  }

  public static String removeRange(int fromInclusive, int toExclusive, String string) {
    // Keeps everything before fromInclusive and from toExclusive on; equal bounds return an equal
    // string.
    return string.substring(0, fromInclusive).concat(string.substring(toExclusive));
  }

  public static String replaceCharAt(int index, char c, String string) {
    return (string.substring(0, index) + c).concat(string.substring(index + 1));
  }

  public static String removeCharAt(int index, String string) {
    return removeRange(index, index + 1, string);
  }

  /**
   * @param string the String to format as camel case
   */
  public static String toCamelCase(String string) {
    if (string.length() == 0) return string;

    StringBuilder sb = new StringBuilder(string.length());
    // The first character is kept only if it is a letter, so a leading digit or separator is
    // dropped, and it never sets the capitalize flag.
    if (isLetter(string.charAt(0))) sb.append(string.charAt(0));
    int len = string.length();
    boolean capitalize = false;

    char cc;
    for (int i = 1; i < len; i++) {
      cc = string.charAt(i);

      // Each non-word character is dropped and marks the next word character for upper-casing, so
      // foo_bar baz becomes fooBarBaz and a run of separators still capitalizes only once. Other
      // characters keep their case.
      if (isWordChar(cc)) {
        if (capitalize) {
          cc = Character.toUpperCase(cc);
          capitalize = false;
        }

        sb.append(cc);
      } else capitalize = true;
    }

    return sb.toString();
  }

//endregion
}
