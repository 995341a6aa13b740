/*
 * Runs the depends metric command on a project directory and returns where its CSV result is
 * expected. picocli parses the arguments into a MetricCommand, and the library's non-public
 * executeCommand is then called by reflection. Reflection failures and exceptions thrown by the
 * command are rethrown as an unsupported-feature error.
 */
package com.zalritro.dv8.dependsparser;

import com.zalritro.dv8.DeviateExceptionBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;

import metric.LangRegister;
import metric.Main;
import metric.MetricCommand;

import picocli.CommandLine;

public class DependsMetricParserService {

    @SuppressWarnings("java:S899")
    public Path parseProject(String inDir,String outDir,String projectName){
        // constructing the register sets up the language processors as a side effect
        new LangRegister();
        String[] args = new String[]{"-s","-p","unix","-d",outDir,inDir,projectName};
        MetricCommand cmd = new MetricCommand();
        CommandLine.populateCommand(cmd,args);
        try{
            Method dependsMainExecute = metric.Main.class.getDeclaredMethod("executeCommand",MetricCommand.class);
            dependsMainExecute.setAccessible(true);
            dependsMainExecute.invoke(new metric.Main(),cmd);
            // Nothing checks that the file exists: outDir "out" and projectName "app" give
            // "out/app.csv".
            return Paths.get(outDir).resolve(projectName+".csv");
        }catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex){
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.NOT_SUPPORT_FEATURE,ex);
        }
    }

}
