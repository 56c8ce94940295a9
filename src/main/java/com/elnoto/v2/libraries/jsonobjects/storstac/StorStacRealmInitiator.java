package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * Every field is a String; an unset field stays null.
 */
@SuppressWarnings({"PublicField"})
public class StorStacRealmInitiator {
    public String InitiatorName;
    public String InitiatorAlias;
    public String Authentication;

}
