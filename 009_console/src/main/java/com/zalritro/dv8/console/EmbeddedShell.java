/*
 * Embeds the console as a library: the constructor gathers plugin jar locations, builds a class
 * loader over them, installs it as the thread context loader and starts a Spring XML application
 * context, then fetches the shell bean from it. The context comes either from the bundled base
 * configuration or from a user file merged with it by an XSLT into a temporary file. All setup
 * happens during construction, so run and getAvailableCommands rely on it. close tears down the
 * context and then the plugin loader.
 */
package com.zalritro.dv8.console;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.LicenseException;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.license.Licensed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Entry point when accessing the console as an SDK.
 *
 * <p>Use of this API requires a license for the {@code dv8.console-sdk}
 * product.
 *
 */
@Licensed("dv8.console-sdk")
public final class EmbeddedShell implements AutoCloseable {
  private static final Logger logger = LogManager.getLogger(EmbeddedShell.class);

  private static final String JAR_EXTENSION = ".jar";

  private static final String BASE_CONFIG_LOCATION =
      "classpath:/META-INF/appContextConsoleSDK.xml";

  private static final String CUSTOM_CONFIG_OPTION = "extended.config";

  private Shell shell;

  private AbstractApplicationContext appContext;

  private URLClassLoader pluginClassLoader;

  /**
   * Locations are added in priority order: the dv8.plugins.dir property, then the working
   * directory's plugins folder, then the shared one under the user's home. The class loader
   * searches its URLs in that order, so when two jars hold the same class, the earlier location
   * wins.
   */
  public EmbeddedShell() {
    List<Path> libLocations = new ArrayList<>();
    String consolePlugins = System.getProperty("dv8.plugins.dir");
    if (consolePlugins != null) {
      libLocations.add(Paths.get(consolePlugins));
    }
    // Check the user path as well
    libLocations.add(Paths.get(SystemUtils.USER_DIR).resolve("plugins"));
    // And finally the global shared plugins directory
    libLocations.add(Paths.get(SystemUtils.USER_HOME)
        .resolve(".dv8").resolve("console").resolve("plugins"));

    // Staying null selects the base classpath configuration in loadAppContext.
    Path customConfig = null;
    String customConfigPath = System.getProperty(CUSTOM_CONFIG_OPTION);
    // An empty property value is treated the same as an unset one.
    if (StringUtils.isNotEmpty(customConfigPath)) {
      customConfig = customConfigFrom(customConfigPath);
    }

    appContext = loadAppContext(customConfig, libLocations);

    // The context is also closed on JVM exit, even if close is never called.
    appContext.registerShutdownHook();

    shell = appContext.getBean("console:embeddedShell", Shell.class);
  }

  /**
   * Retrieves the list of console commands available.
   *
   * @return a {@link Collection} of names
   */
  public Collection<String> getAvailableCommands() {
    // Only the command names are exposed, not the command objects.
    return shell.getCommands().keySet();
  }

  @Override
  public void close() {
    shell = null;

    // The context is closed before the plugin loader, so bean destruction can still load classes
    // from plugin jars.
    appContext.close();
    if (pluginClassLoader != null) {
      try {
        pluginClassLoader.close();
      } catch (IOException ex) {
        logger.warn("Unable to close plugin class loader.", ex);
      }
      // Clearing the field makes a repeated close skip closing the loader again.
      pluginClassLoader = null;
    }
  }

  /**
   * Runs a single command in the console.  The {@code command} parameter is
   * the path to the command registered with the shell and the {@code args}
   * parameters are all the command line arguments normally passed to the
   * shell.
   *
   * @param command the command to run
   * @param args command line arguments to pass during execution
   * @throws DeviateException if an exception occurs during execution of the
   *                          command
   */
  public void run(String command, String... args) throws DeviateException {
    shell.execute(command, args);
  }

  /**
   * Applies the bundled XSLT to the user's file, passing the base classpath location as the
   * baseContext parameter. The result is written to a fresh temporary file, which the JVM deletes
   * when it exits, and that path is returned. Any I/O or transform failure becomes a fatal
   * INITIALIZATION_ERROR.
   */
  private Path customConfigFrom(String configFile) {
    TransformerFactory transFactory = TransformerFactory.newInstance();

    Path configPath;
    try {
      configPath = Files.createTempFile("dv8-console-", "-config.xml");
      logger.debug("Loading Spring configuration from: {}", configPath);
      configPath.toFile().deleteOnExit();
    } catch (IOException ex) {
      logger.error("Unable to create temporary file for loading configuration.", ex);
      throw DeviateExceptionBuilder.buildFatal(ErrorCodeRegistry.INITIALIZATION_ERROR);
    }
    // TRUNCATE is not needed because createTempFile has just made an empty file.
    try (InputStream importConfig = EmbeddedShell.class.getResourceAsStream("import-external-spring-config.xslt");
         InputStream sourceStream = Files.newInputStream(Paths.get(configFile), StandardOpenOption.READ);
         OutputStream configStream = Files.newOutputStream(configPath, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
      Transformer transformer = transFactory.newTransformer(new StreamSource(importConfig));
      transformer.setParameter("baseContext", BASE_CONFIG_LOCATION);

      transformer.transform(new StreamSource(sourceStream),
          new StreamResult(configStream));
    } catch (IOException | TransformerException ex) {
      logger.error("Unable to process extended configuration file.", ex);
      throw DeviateExceptionBuilder.buildFatal(ErrorCodeRegistry.INITIALIZATION_ERROR);
    }

    return configPath;
  }

  /**
   * The context class loader is set before the context is built, so Spring resolves bean classes
   * from plugin jars as well.
   */
  AbstractApplicationContext loadAppContext(Path customConfig, Collection<Path> pluginLocations) {
    try {
      ClassLoader classLoader = createClassLoader(pluginLocations);
      Thread.currentThread().setContextClassLoader(classLoader);

      // Load up configurations
      if (customConfig == null) {
        return new ClassPathXmlApplicationContext(BASE_CONFIG_LOCATION);
      } else {
        // The "file:" prefix makes Spring resolve the temporary file's path on the file system.
        return new FileSystemXmlApplicationContext("file:" + customConfig.toString());
      }
    } catch (BeansException | IOException | SecurityException | IllegalArgumentException ex) {
      // A licensing failure buried anywhere in the cause chain is rethrown unwrapped; every other
      // failure is wrapped as INITIALIZATION_ERROR.
      LicenseException licenseException = isLicensingError(ex);
      if (licenseException != null) {
        throw licenseException;
      }
      throw DeviateExceptionBuilder.buildFatal(ErrorCodeRegistry.INITIALIZATION_ERROR, ex);
    }
  }

  /**
   * Walks the cause chain recursively and returns the first LicenseException it finds, or null at
   * the end of the chain. For example, a BeansException caused by an IOException that is caused by
   * a LicenseException returns that LicenseException.
   */
  private LicenseException isLicensingError(Throwable t) {
    if (t instanceof LicenseException) {
      return (LicenseException) t;
    }
    if (t.getCause() == null) {
      return null;
    }
    return isLicensingError(t.getCause());
  }

  ClassLoader createClassLoader(Collection<Path> locations) throws IOException {
    final ClassLoader baseClassLoader = getClass().getClassLoader();
    // With no locations, the application's own loader is returned and pluginClassLoader stays
    // null. Locations that hold no jars still produce a URLClassLoader with zero URLs.
    if (locations.isEmpty()) {
      return baseClassLoader;
    }

    List<URL> urlLocations = new ArrayList<>();
    for (Path location : locations) {
      collectJars(urlLocations, location);
    }

    logger.info("Plugin library locations: {}", urlLocations);

    // The privileged lambda cannot assign a local variable, so the holder carries the new loader
    // out of it.
    MutableObject<URLClassLoader> classLoader = new MutableObject<>();
    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
      classLoader.setValue(new URLClassLoader(urlLocations.toArray(new URL[urlLocations.size()]),
          baseClassLoader));
      return null;
    });
    // The field is kept so close can release the open jar files.
    pluginClassLoader = classLoader.getValue();
    return classLoader.getValue();
  }

  /**
   * A path that does not exist is skipped silently, and a non-directory path is added whatever its
   * name. A directory is scanned one level deep, so for plugins/a.jar and plugins/sub/b.jar only
   * a.jar is added.
   */
  private void collectJars(List<URL> destinationList, Path location) throws MalformedURLException, IOException {
    if (!Files.exists(location)) {
      return;
    }
    if (!Files.isDirectory(location)) {
      destinationList.add(location.toUri().toURL());
    } else {
      try (DirectoryStream<Path> jarLocations = Files.newDirectoryStream(location)) {
        for (Path jarLoc : jarLocations) {
          if (isJarFile(jarLoc)) {
            destinationList.add(jarLoc.toUri().toURL());
          }
        }
      }
    }
  }

  private boolean isJarFile(Path p) {
    // The suffix check is case-sensitive, so a file named X.JAR is not picked up.
    if (Files.isRegularFile(p) && p.toString().endsWith(JAR_EXTENSION)) {
      return true;
    }

    return false;
  }
}
