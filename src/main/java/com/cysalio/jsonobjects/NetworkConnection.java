package com.cysalio.jsonobjects;

/**
 * One socket entry, tagged NIC. The numeric state and type sit beside their string forms, but each
 * is set on its own and nothing here keeps the two in step.
 */
@Deprecated
public class NetworkConnection extends InfoObject {

    private String localAddress;
    private Long localPort;
    private Long receiveQueue;
    private String remoteAddress;
    private Long remotePort;
    private Long sendQueue;
    private Integer state;
    private String stateString;
    private Integer type;
    private String typeString;

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String LocalAddress) {
        this.localAddress = LocalAddress;
    }

    public Long getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Long LocalPort) {
        this.localPort = LocalPort;
    }

    public Long getReceiveQueue() {
        return receiveQueue;
    }

    public void setReceiveQueue(Long ReceiveQueue) {
        this.receiveQueue = ReceiveQueue;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String RemoteAddress) {
        this.remoteAddress = RemoteAddress;
    }

    public Long getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Long RemotePort) {
        this.remotePort = RemotePort;
    }

    public Long getSendQueue() {
        return sendQueue;
    }

    public void setSendQueue(Long SendQueue) {
        this.sendQueue = SendQueue;
    }

    /**
     * Raw numeric state; stateString is stored separately and may disagree.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer State) {
        this.state = State;
    }

    public String getStateString() {
        return stateString;
    }

    public void setStateString(String StateString) {
        this.stateString = StateString;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer Type) {
        this.type = Type;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String TypeString) {
        this.typeString = TypeString;
    }

    /**
     * Fixed tag shared by every instance, in the same way Memory returns MEMORY.
     */
    @Override
    public String getHostStateType() {
        return "NIC";
    }
}
