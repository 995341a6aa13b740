package com.zalritro.dv8.matrix.internal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One dependency of an XML matrix cell: its type name and weight.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlDependency {
    @XmlAttribute(name = "name")
    private String type;

    @XmlAttribute
    private double weight;

    public String getType() {
        return type;
    }

    public double getWeight() {
        return weight;
    }
}
