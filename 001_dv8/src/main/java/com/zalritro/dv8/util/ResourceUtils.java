package com.zalritro.dv8.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Defines static utility methods for resource bundles.
 */
public final class ResourceUtils {
  /**
   * Suppress default constructor for a utility class.
   */
  private ResourceUtils() {
  }

  /**
   * Retrieves resource bundle for class.
   *
   * <p>The bundle base name is the fully qualified name of the class.</p>
   *
   * @param claz class to retrieve resource bundle as resources
   * @return resource bundle for class
   */
  public static ResourceBundle bundleFor(final Class<?> claz) {
    // Bootstrap classes have a null class loader, and getBundle rejects a null loader with
    // NullPointerException.
    return bundleFor(claz, claz.getClassLoader());
  }

  /**
   * Retrieves resource bundle for class.
   *
   * <p>The bundle base name is the fully qualified name of the class.</p>
   *
   * @param claz        class to retrieve resource bundle as resources
   * @param classLoader class loader to load the resource with
   * @return resource bundle for class
   */
  public static ResourceBundle bundleFor(final Class<?> claz, final ClassLoader classLoader) {
    // The default locale is read at call time and the usual locale fallback applies.
    // MissingResourceException is thrown when no bundle is found.
    return ResourceBundle.getBundle(claz.getName(), Locale.getDefault(), classLoader);
  }

  /**
   * Retrieves resource bundle for class if it exists.
   *
   * <p>The bundle base name is the fully qualified name of the class.</p>
   *
   * @param claz class to retrieve resource bundle as resources
   * @return resource bundle for class or {@code null} if one does not exist
   */
  public static ResourceBundle optionalBundleFor(final Class<?> claz) {
    return optionalBundleFor(claz, claz.getClassLoader());
  }

  /**
   * Retrieves resource bundle for class if it exists.
   *
   * <p>The bundle base name is the fully qualified name of the class.</p>
   *
   * @param claz        class to retrieve resource bundle as resources
   * @param classLoader class loader to load the resource with
   * @return resource bundle for class or {@code null} if one does not exist
   */
  public static ResourceBundle optionalBundleFor(final Class<?> claz, final ClassLoader classLoader) {
    ResourceBundle bundle = null;

    try {
      // Only a missing bundle is absorbed, giving null. Other failures still propagate.
      bundle = ResourceBundle.getBundle(claz.getName(), Locale.getDefault(), classLoader);
    } catch (MissingResourceException e) {
      // no resource configuration exists
    }

    return bundle;
  }

  /**
   * Retrieves double value for key.
   *
   * @param bundle resource bundle to retrieve named resource
   * @param key    key to retrieve value from resource bundle
   * @return double value for key
   */
  public static double getValueDouble(final ResourceBundle bundle, final String key) {
    // The text is parsed locale-independently, so "1.5" is accepted but "1,5" throws
    // NumberFormatException. A missing key throws MissingResourceException.
    return Double.valueOf(getValueText(bundle, key));
  }

  /**
   * Retrieves integer value for key.
   *
   * @param bundle resource bundle to retrieve named resource
   * @param key    key to retrieve value from resource bundle
   * @return integer value for key
   */
  public static int getValueInt(final ResourceBundle bundle, final String key) {
    // Text with a fraction, such as "30.0", or with surrounding spaces throws
    // NumberFormatException.
    return Integer.valueOf(getValueText(bundle, key));
  }

  /**
   * Retrieves string value for key.
   *
   * @param bundle resource bundle to retrieve named resource
   * @param key    key to retrieve value from resource bundle
   * @return string value for key
   */
  public static String getValueText(final ResourceBundle bundle, final String key) {
    // An absent key throws MissingResourceException, and a value that is not a String throws
    // ClassCastException.
    return bundle.getString(key);
  }
}
