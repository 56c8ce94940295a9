package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * Every field is a String, including SetAt, AckAt and autoClear, so callers parse them before use.
 */
public class StorStacAlert {
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String Name;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String SourceType;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String SourceName;
    public String Type;
    public String Severity;
    public String SetAt;
    public String AckAt;
    public String autoClear;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String emailSent;
    public String Description;
    public String Details;

}
