/*
 * Holds one option's settings as read from JSON, with the keys hasArg, argName, name and desc
 * mapped onto the fields and unknown keys ignored; OptionsConfigurationReader turns each instance
 * into a commons-cli Option.
 */
package com.zalritro.dv8.cli;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionConfiguration {
    @JsonProperty("hasArg")
    private boolean argument = false;

    @JsonProperty("argName")
    private String argumentName;

    @JsonProperty("name")
    private String longName;
    /**
     * Has no JSON annotation; the key "required" binds through the isRequired and setRequired
     * accessors.
     */
    private boolean required = false;

    /**
     * A resource bundle key, not display text; the reader resolves it to the description shown in
     * help.
     */
    @JsonProperty("desc")
    private String description;

    public boolean hasArgument() {
        return argument;
    }

    public void setArgument(boolean hasArgument) {
        this.argument = hasArgument;
    }

    public String getArgumentName() {
        return argumentName;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public void setArgumentName(String argumentName) {
        this.argumentName = argumentName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
