/*
 * Runs license activation from the console: it reads the licenseKey and activationCode options,
 * builds its own Spring context from the license XML on the classpath, gets the license service
 * bean from it and asks that bean to activate. Failures reaching the license server and Spring
 * bean failures are logged and shown as two distinct localized console messages instead of being
 * rethrown.
 */
package com.zalritro.dv8.console;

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

public class ActivateCommand extends AbstractSimpleConsoleCommand {
	private static final String LICENSE_CONFIG_LOCATION = "classpath:/META-INF/appContextLicense.xml";
	private LicenseInfoService service;
	private static final Logger logger  = LogManager.getLogger(ActivateCommand.class);
	public ActivateCommand(){
		
	}
	@Override
	public String getName() {
		return "license:activate";
	}

	@Override
	public String getSimpleName() {
		return "activate";
	}

	@Override
	public void execute(Console console, CommandLine args) {
		
		// Commons CLI returns null for an absent option, so a missing key or code reaches activate
		// as null.
		String licenseKey = args.getOptionValue("licenseKey");
		String activationCode = args.getOptionValue("activationCode");
		try{
			// A fresh license context is built on every execute, separate from the shell's
			// application context.
			AbstractApplicationContext licenseContext = new ClassPathXmlApplicationContext(LICENSE_CONFIG_LOCATION);
			service = licenseContext.getBean("licenseInfoService", LicenseInfoService.class);
			service.activate(licenseKey, activationCode);
			console.println(resources.getString("activation.success.message"));
			
		}catch (UnirestException ex) {
			logger.error("Cannot connect to license server.", ex);
			console.println(resources.getString("connect.server.error.message")); 
		}catch (BeansException ex) {
			// Covers a failure to load the license XML or to find the licenseInfoService bean; any
			// other runtime exception from activate propagates to the caller.
			logger.error("Failed to activate this machine.", ex);
			console.println(resources.getString("activation.error.message"));
		}
		
	}

}
