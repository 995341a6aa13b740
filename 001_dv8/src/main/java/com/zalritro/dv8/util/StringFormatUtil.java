package com.zalritro.dv8.util;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for string formatting.
 */
public final class StringFormatUtil {

  /**
   * Hexadecimal radix-base.
   */
  public static final int RADIX = 16;

  /**
   * Hexadecimal digit mask for single-digit.
   */
  public static final int MASK = 0xf;

  /**
   * Bit offset of the high hexadecimal digit in a byte.
   */
  public static final int OFFSET = 4;

  /**
   * Value used for converting rates to percentage use.
   */
  public static final int PERCENTAGE = 100;

  /**
   * Suppress default constructor for a utility class.
   */
  private StringFormatUtil() {
  }

  /**
   * Retrieves string containing integer value from double.
   *
   * @param value value containing to convert to string
   * @return string containing integer value without decimals
   */
  public static String getLongIntegerString(final double value) {
    // Uses the default locale's separators and half-even rounding, so 1234567.5 gives "1,234,568"
    // and 2.5 gives "2".
    final DecimalFormat fmt = new DecimalFormat("#,###");
    return fmt.format(value);
  }

  /**
   * Retrieves string containing rounded double value.
   *
   * @param value value to convert to string
   * @return string containing integer value with four digits after decimal
   */
  public static String getLongDecimalString(final double value) {
    // Always four decimals and at least one integer digit: 1234.5 gives "1,234.5000" and 0.5 gives
    // "0.5000".
    final DecimalFormat fmt = new DecimalFormat("#,##0.0000");
    return fmt.format(value);
  }

  /**
   * Retrieves string containing rounded double value.
   *
   * @param value value to convert to string
   * @return string containing integer value with four digits after decimal
   */
  public static String getDecimalString(final double value) {
    // Same as the grouped form but without thousands separators: 1234.5 gives "1234.5000".
    final DecimalFormat fmt = new DecimalFormat("0.0000");
    return fmt.format(value);
  }

  /**
   * Retrieves string containing rate as a percentage value.
   *
   * @param value value to convert to string
   * @return string containing percentage value with at most two digits after decimal
   */
  public static String getPercentageString(final double value) {
    final DecimalFormat fmt = new DecimalFormat("#.##");
    // The value is a rate, so 0.125 gives "12.5" and 0.1 gives "10"; trailing zeros are dropped.
    return fmt.format(PERCENTAGE * value);
  }

  /**
   * Retrieves string containing rounded double value.
   *
   * @param value value to convert to string
   * @return string containing integer value without decimals
   */
  public static String getIntegerString(final double value) {
    final DecimalFormat fmt = new DecimalFormat("#");
    // Half-even rounding: 2.5 gives "2" and 3.5 gives "4".
    return fmt.format(value);
  }

  /**
   * Retrieves string containing hexadecimal value of <code>byte</code>.
   *
   * @param num number to convert to hex
   * @return hex representation of byte as string
   */
  public static String byteToHex(final byte num) {
    final char[] hexDigits = new char[2];
    // The shift sign-extends negative bytes, but the mask keeps only four bits, so (byte) -1 gives
    // "ff". Digits come out lowercase.
    hexDigits[0] = Character.forDigit((num >> OFFSET) & MASK, RADIX);
    hexDigits[1] = Character.forDigit((num & MASK), RADIX);
    return new String(hexDigits);
  }

  /**
   * Split a string as if it were a path, keeping delimiters preserved and keep preserving
   * delimiter pattern
   *
   * @param text       string to split and process
   * @param delimetter one or more characters used to describe one or more delimiters to split
   * @return results of split with preserved delimiters where split
   */
  public static String[] splitPathsWithMiddleDelimiters(final String text, final String delimetter) {
    String[] parts = splitWithMiddleDelimiters(text, delimetter);
    String prefix = "";

    // Each element becomes the running prefix. "/a/b/c/" split on "/" gives "/a", "/a/b",
    // "/a/b/c/".
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        parts[i] = prefix + delimetter + parts[i];
      }

      prefix = parts[i];
    }

    return parts;
  }

  /**
   * Split a string with preserved delimiters where split.
   *
   * @param text       string to split and process
   * @param delimetter one or more characters used to describe one or more delimiters to split
   * @return results of split with preserved delimiters where split
   */
  public static String[] splitWithMiddleDelimiters(final String text, final String delimetter) {
    String subtext = text;
    Pattern leading = getLeadingPattern(delimetter);
    Pattern tailing = getTailingPattern(delimetter);

    String leadingMatch = getSubString(text, leading);
    String trailingMatch = getSubString(text, tailing);

    if (Objects.nonNull(leadingMatch)) {
      // Edge runs are stripped before splitting so the split yields no empty tokens at the ends.
      // They are then re-attached to the first and last tokens.
      subtext = subtext.replaceFirst(leading.toString(), "");
    }

    if (Objects.nonNull(trailingMatch)) {
      subtext = subtext.replaceFirst(tailing.toString(), "");
    }

    // Each character of the delimiter is a separator, and adjacent separators collapse. Inner runs
    // are therefore dropped: "a//b" gives "a" and "b". Empty text gives an empty array.
    String[] namespaces = StringUtils.split(subtext, delimetter);

    if (namespaces.length == 0) {
      // Text made only of delimiters is kept whole as a single element.
      return Objects.nonNull(leadingMatch) || Objects.nonNull(trailingMatch) ? new String[] {text} : namespaces;
    }

    if (Objects.nonNull(leadingMatch)) {
      // Example: "/a/b/" on "/" gives "/a" and "b/".
      namespaces[0] = leadingMatch + namespaces[0];
    }

    if (Objects.nonNull(trailingMatch)) {
      namespaces[namespaces.length - 1] = namespaces[namespaces.length - 1] + trailingMatch;
    }

    return namespaces;
  }

  /**
   * Gets regular expression pattern for matching leading delimiters.
   *
   * @param delimiter one or more characters used to describe one or more delimiters
   * @return regular expression pattern for matching leading delimiters
   */
  private static Pattern getLeadingPattern(final String delimiter) {
    // Quoting makes regex characters such as "." literal. The anchor limits the match to the start
    // of the text.
    String expression = new StringBuilder().append("^[").append(Pattern.quote(delimiter)).append("]+").toString();
    return Pattern.compile(expression);
  }

  /**
   * Gets regular expression pattern for matching tailing delimiters.
   *
   * @param delimiter one or more characters used to describe one or more delimiters
   * @return regular expression pattern for matching tailing delimiters
   */
  private static Pattern getTailingPattern(final String delimiter) {
    String expression = new StringBuilder().append('[').append(Pattern.quote(delimiter)).append("]+").append('$').toString();
    return Pattern.compile(expression);
  }

  /**
   * Gets subtext that matches pattern if possible.
   *
   * @param s       string to search contents for matches
   * @param pattern pattern to match and return
   * @return subtext that matches pattern if possible or null if none exists
   */
  private static String getSubString(final String s, final Pattern pattern) {
    Matcher m = pattern.matcher(s);

    // With anchored patterns, the only possible match lies at the text's edge.
    if (m.find()) {
      return m.group(0);
    }

    return null;
  }

}
