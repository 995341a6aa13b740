package com.zalritro.dv8.console;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.LicenseException;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.io.SimpleConsole;
import com.zalritro.dv8.license.LicenseInfoService;
import com.zalritro.dv8.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Program {
  /** The logger. */
  private static final Logger logger = LogManager.getLogger(Program.class);

  /**
   * The resource bundle for program-related messages.
   */
  private static final ResourceBundle resources = ResourceUtils
      .bundleFor(Program.class);

  /** The Constant JAR_EXTENSION. */
  private static final String JAR_EXTENSION = ".jar";

  /** The Constant BASE_CONFIG_LOCATION. */
  private static final String BASE_CONFIG_LOCATION = 
      "classpath:/META-INF/applicationConsoleContext.xml";

  /** The Constant CUSTOM_CONFIG_OPTION. */
  private static final String CUSTOM_CONFIG_OPTION = "-Dextended.config=";
  /** The Constant to Load license config **/
  private static final String LICENSE_CONFIG_LOCATION = "classpath:/META-INF/appContextLicense.xml";
  /**
   * Run.
   *
   * @param args
   *          the arguments
   */
  public void run(String... args) {
   
    // Activation is handled before any plugin class loader or application context is built, so it
    // still works when loading that context would fail with a LicenseException.
    if(isActivation(args)){
    	runActivation(args);
    	return;
    }
    // URLs are later searched in this order, so for duplicate classes among plugin jars,
    // plugins.dir wins over the working-directory folder, which wins over the home folder.
    List<Path> libraryPaths = new ArrayList<>();

    /* Look in plugin folder for plugins with exposed commands */
    String pluginsDir = System.getProperty("plugins.dir");
    if (pluginsDir != null) {
      libraryPaths.add(Paths.get(pluginsDir));
    }

    // Plugins folder based on current working directory
    libraryPaths.add(Paths.get(SystemUtils.USER_DIR).resolve("plugins"));

    // Plugins folder based on current user's home
    libraryPaths.add(Paths.get(SystemUtils.USER_HOME).resolve(".dv8")
        .resolve("console").resolve("plugins"));

    /*
     * Get spring configuration location based on passed args, defaulting
     * to standard configuration location if necessary.
     */

    String[] params = args;
    Path customConfigPath = null;
    // The option is a program argument, not a JVM property, and is removed before the command sees
    // it. For example, {"run", "-Dextended.config=/a.xml", "x"} becomes {"run", "x"}.
    int i = findCustomConfigOption(params);
    if (i != -1) {
      customConfigPath = customConfigFrom(
          args[i].substring(CUSTOM_CONFIG_OPTION.length()));
      params = ArrayUtils.remove(args, i);
    }

    try (AbstractApplicationContext appContext = 
        loadAppContext(customConfigPath, libraryPaths)) {
      Shell shell = appContext.getBean("console:shell", Shell.class);
      // A BeansException here only skips the remaining-days notice; the command still runs.
      try {
        final AbstractApplicationContext licenseContext = new ClassPathXmlApplicationContext(LICENSE_CONFIG_LOCATION);
  		LicenseInfoService service = licenseContext.getBean("licenseInfoService", LicenseInfoService.class);
  		long leftDays = service.leftDays();
  		if(service.isShowLeftDays(leftDays)){
  			printLicenseMessage(appContext, leftDays);
  		}
      }catch (BeansException ex) {
    	  
      }
      if (params.length == 0) {
        shell.listCommands();
      } else {
        String command = params[0];
        // Drops the first element, so the command receives only its own arguments.
        params = ArrayUtils.subarray(params, 1, params.length);
        shell.execute(command, params);
      }
    }
  }

  public void runActivation(String[] args){
	  
	  ActivateCommand command = new ActivateCommand();
	  DefaultParser parser = new DefaultParser();
	  try {
		  // The command name in args[0] is not an option, so the parser keeps it as a plain
		  // argument instead of rejecting it.
		  CommandLine opts = parser.parse(command.getOptions(), args);
		  command.execute(new SimpleConsole(), opts);

	} catch (ParseException ex) {
		// This surfaces in main as a DeviateException with the generic error message.
		throw DeviateExceptionBuilder.build(
		        ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS,
		        ex, "details", ex.getMessage());
	}
  }
   
  public boolean isActivation(String[] args){
	  // Both the full and the short command name trigger activation.
	  if(args.length > 0 && (args[0].equals("license:activate") || args[0].equals("activate"))){
		  return true;
	  }
	  return false;
  }
 
  private void printLicenseMessage(AbstractApplicationContext appContext, long days){
	    
	    Console console = appContext.getBean("console:console", Console.class);
	    // The bundled template receives the day count as its format argument, for example 12.
	    String message = String.format(resources.getString("com.zalritro.dv8.console.license.info"), days);
	    console.println(message);
		
	}
  /**
   * Create extended configuration context from source configuration file.
   *
   * @param sourcePath
   *          the source path
   * @return the path
   */
  private Path customConfigFrom(String sourcePath) {
    TransformerFactory factory = TransformerFactory.newInstance();
    Path configFilePath;

    try {
      /*
       * Create the file which is conveniently deleted on exit in case actual
       * merging fails
       */
      configFilePath = Files.createTempFile("dv8-console-", "-config.xml");
      logger.debug("Loading Spring configuration from: {}", configFilePath);
      // The file must outlive this method because the context reads it after the return, so it is
      // removed only at JVM exit.
      configFilePath.toFile().deleteOnExit();
    } catch (IOException ex) {
      logger.error("Unable to create temporary file for loading configuration.",
          ex);
      throw DeviateExceptionBuilder
          .buildFatal(ErrorCodeRegistry.INITIALIZATION_ERROR);
    }

    try (InputStream xsltIn = Program.class
        .getResourceAsStream("import-external-spring-config.xslt");
        InputStream in = Files.newInputStream(Paths.get(sourcePath),
            StandardOpenOption.READ);
        OutputStream out = Files.newOutputStream(configFilePath,
            StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
      Transformer transformer;

      // The bundled stylesheet turns the user's file into the configuration that is actually
      // loaded.
      transformer = factory.newTransformer(new StreamSource(xsltIn));
      transformer.transform(new StreamSource(in), new StreamResult(out));
    } catch (NoSuchFileException ex) {
      throw DeviateExceptionBuilder.buildFatal(
          ErrorCodeRegistry.EXTENDED_CONFIG_FILE_NOT_FOUND, "file", sourcePath);
    } catch (IOException | TransformerException ex) {
      logger.error("Unable to process extended configuration file.", ex);
      throw DeviateExceptionBuilder
          .buildFatal(ErrorCodeRegistry.INITIALIZATION_ERROR);
    }
    return configFilePath;
  }

  /**
   * Finds the index of the custom configuration option in the arguments.
   *
   * @param args
   *          the args
   * @return the index of the option, or -1 if absent
   */
  private int findCustomConfigOption(String[] args) {
    int result = -1;
    for (int i = 0; result <= 0 && i < args.length; i++) {
      if (args[i].startsWith(CUSTOM_CONFIG_OPTION)) {
        result = i;
      }
    }

    return result;
  }

  /**
   * Load the application context.
   *
   * <p>
   * Spring ApplicationContext is loaded from the internal classpath
   * configuration, or from the extended configuration file if one is given.
   * </p>
   * 
   * @param configPath
   *          the extended application context file
   * @param libraries
   *          the plugin libraries
   * @return the spring context
   */
  AbstractApplicationContext loadAppContext(Path configPath,
      Collection<Path> libraries) {
    try {
      ClassLoader loader = createClassLoader(libraries);

      /*
       * Set the context class loader so that anything coming from a
       * loaded jar doesn't default to the boot-strap loader
       */
      Thread.currentThread().setContextClassLoader(loader);

      if (configPath == null) {
        return new ClassPathXmlApplicationContext(BASE_CONFIG_LOCATION);
      }

      // The file: prefix makes Spring read the absolute temp path as a URL, not relative to the
      // working directory.
      return new FileSystemXmlApplicationContext("file:" + configPath.toString());

    } catch (BeansException | IOException | SecurityException
        | IllegalArgumentException ex) {
      // Bean creation wraps errors, so the cause chain is searched. A license failure then gets
      // its own message in main instead of the generic initialization error.
      LicenseException licenseException = isLicensingError(ex);
      if(licenseException != null){
    	  throw licenseException;
      }
      throw DeviateExceptionBuilder
          .buildFatal(ErrorCodeRegistry.INITIALIZATION_ERROR, ex);
    }
  }

  /**
   * Determines if the throwable or originating throwable (traverses over the
   * cause chain) of this exception is an {@link LicenseException}.
   *
   * @param ex
   *          the ex
   * @return {@link LicenseException} if the exception is an
   *         {@link LicenseException} and null otherwise
   */
  private LicenseException isLicensingError(Throwable ex) {
	  // Walks from the outermost exception inward and returns the first LicenseException found.
	  if(ex instanceof LicenseException){
		  return (LicenseException)ex;
	  }
	 if(ex.getCause() == null){
		 return null;
	 }
	  return isLicensingError(ex.getCause());
}
/**
   * Creates a new class loader.
   *
   * @param libraries
   *          the libraries
   * @return the class loader
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  ClassLoader createClassLoader(Collection<Path> libraries) throws IOException {
    ClassLoader baseLoader = this.getClass().getClassLoader();

    // When called from run this never applies, because run always adds two folders.
    if (libraries.isEmpty()) {
      return baseLoader;
    }

    List<URL> urls = new ArrayList<>();
    for (Path path : libraries) {
      collectJars(urls, path);
    }

    logger.info("Plugin library locations: {}", urls);

    MutableObject<ClassLoader> result = new MutableObject<>();
    // Creating a class loader can require permission under a security manager. The holder is
    // needed because the lambda cannot assign a local variable.
    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
      // If no jars were found, this loader has no URLs and simply delegates to baseLoader.
      result.setValue(
          new URLClassLoader(urls.toArray(new URL[urls.size()]), baseLoader));
      return null;
    });

    return result.getValue();
  }

  /**
   * Collects jars.
   *
   * @param urls
   *          the URLs
   * @param path
   *          the path
   * @throws MalformedURLException
   *           the malformed URL exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private void collectJars(List<URL> urls, Path path)
      throws MalformedURLException, IOException {
    // Missing plugin folders are normal and are skipped without error.
    if (!Files.exists(path)) {
      return;
    }

    // A path that is not a directory is added as given, even without a .jar suffix.
    if (!Files.isDirectory(path)) {
      urls.add(path.toUri().toURL());
    } else {
      /* Only consider '.jar' files directly within folder */
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
        // Subfolders are not searched, and directory order is unspecified.
        for (Path p : stream) {
          if (isJarFile(p)) {
            urls.add(p.toUri().toURL());
          }
        }
      }
    }
  }

  /**
   * Is jar file.
   *
   * @param p
   *          the p
   * @return true, if is jar file
   */
  private boolean isJarFile(Path p) {
    // The suffix check is case-sensitive, so "x.JAR" is ignored.
    if (Files.isRegularFile(p) && p.toString().endsWith(JAR_EXTENSION)) {
      return true;
    }
    return false;
  }

  /**
   * <p>
   * The main method for invoking this program from the command line.
   * </p>
   * 
   * @param args
   *          the command arguments
   */
  public static void main(String[] args) {
    try {
      Program app = new Program();
      app.run(args);
    } catch (LicenseException ex) {
      /* Handle license errors exclusively */
      logger.warn("License error", ex);
      String embeddedMessage = ex.getLocalizedMessage(resources);
      System.err.printf(resources.getString("com.zalritro.dv8.console.license.error"), embeddedMessage);
      System.err.println();
      System.err.println(resources.getString("com.zalritro.dv8.console.license.command"));
      // An exit status of -1 appears as 255 on Unix shells.
      System.exit(-1);
    } catch (DeviateException ex) {
      logger.fatal("Error", ex);
      /* Handle product error messages */
      String embeddedMessage = ex.getLocalizedMessage(resources);
      System.err.printf(resources.getString("error.message"),
          embeddedMessage);
      System.exit(-1);
    }
  }

}
