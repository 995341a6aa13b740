/*
 * Deactivates a license from the console. It reads the activationCode option, builds a Spring
 * context from a classpath XML file to get the license service, asks that service to deactivate
 * the code, and prints a localized success message. A connection failure (UnirestException) or a
 * context or bean failure (BeansException) is logged and shown to the user as a message rather
 * than rethrown.
 */
package com.zalritro.dv8.console.core;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.LicenseInfoService;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DeactivateCommand extends AbstractSimpleConsoleCommand {

    /**
     * Spring XML definition that must contain a bean named licenseInfoService of type
     * LicenseInfoService.
     */
    private static final String LICENSE_CONFIG_LOCATION = "classpath:/META-INF/appContextLicense.xml";
    /**
     * Assigned from the freshly built context on each execute; no setter injects it.
     */
    private LicenseInfoService service;
    private static final Logger logger = LogManager.getLogger(DeactivateCommand.class);

    @Override
    public String getName() {
        // Fully qualified command name; getSimpleName gives the short form without the license
        // prefix.
        return "license:deactivate";
    }

    @Override
    public String getSimpleName() {
        return "deactivate";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // Commons CLI returns null when the option is absent; the value goes to deactivate
        // unchanged.
        String activationCode = args.getOptionValue("activationCode");
        try {
            // A new context is built on every run, so the XML bean definitions are read each time
            // the command executes.
            AbstractApplicationContext licenseContext = new ClassPathXmlApplicationContext(LICENSE_CONFIG_LOCATION);
            service = licenseContext.getBean("licenseInfoService", LicenseInfoService.class);
            service.deactivate(activationCode);
            console.println(resources.getString("deactivation.success.message"));
        } catch (UnirestException ex) {
            logger.error("Cannot connect to license server.", ex);
            console.println(resources.getString("connect.server.error.message"));
        } catch (BeansException ex) {
            logger.error("Failed to activate this machine.", ex);
            console.println(resources.getString("deactivation.error.message"));
        }
    }

}
