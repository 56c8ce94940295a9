package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * Current and install-file versions are kept side by side as Strings.
 */
@SuppressWarnings("PublicField")
public class StorStacSoftware {
    public String Controller;
    public String CurrentOS;
    public String CurrentSW;
    public String CurrentBuild;
    public String InstallFileSW;
    public String InstallFileBuild;
    public String Status;
    public String Compatibility;
}
