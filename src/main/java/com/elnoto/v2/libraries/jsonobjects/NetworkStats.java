package com.elnoto.v2.libraries.jsonobjects;

@SuppressWarnings("PublicField")
public class NetworkStats {

    public Integer AllInboundTotal;
    public Integer AllOutboundTotal;
    public Integer TcpBound;
    public Integer TcpClose;
    public Integer TcpCloseWait;
    public Integer TcpClosing;
    public Integer TcpEstablished;
    public Integer TcpFinWait1;
    public Integer TcpFinWait2;
    public Integer TcpIdle;
    public Integer TcpInboundTotal;
    public Integer TcpLastAck;
    public Integer TcpListen;
    public Integer TcpOutboundTotal;
    public Integer TcpSynReceive;
    public Integer TcpSynSent;
    public Integer TcpTimeWait;
    /**
     * Array kept beside the named per-state counts; nothing here ties its entries to those fields.
     */
    public Integer[] TcpStates;

}
