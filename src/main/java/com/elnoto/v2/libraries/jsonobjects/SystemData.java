package com.elnoto.v2.libraries.jsonobjects;

public class SystemData {
    /**
     * The array length is not fixed here, so check it before indexing.
     */
    public Double[] LoadAverage;
    public Double Uptime;
    public String FullyQualifiedDomainName;

}
