package com.elnoto.v2.libraries.jsonobjects;

/**
 * Every counter is a nullable Long; none is derived from another here.
 */
@SuppressWarnings("PublicField")
public class TcpStats {

    public Long ActiveOpens;
    public Long PassiveOpens;
    public Long AttemptFails;
    public Long EstablishedResets;
    public Long CurrentEstablished;
    public Long InSegments;
    public Long OutSegments;
    public Long RetransmittedSegments;
    public Long InErrors;
    public Long OutResets;

}
