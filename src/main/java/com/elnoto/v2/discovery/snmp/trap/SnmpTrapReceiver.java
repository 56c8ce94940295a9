/*
 * Listens for SNMP v1 and v2c traps on one UDP address and stores each trap in the database queue
 * as a fast-trap alert. SnmpTrapReceiver runs an inner TrapReceiverProcess on its own
 * single-thread executor. That process binds the transport and registers itself as the command
 * responder. For each PDU it appends an SnmpTrap to the most recent recording-agent shell from the
 * config service and queues the shell through QueueDao. stopListening closes the transport, the
 * Snmp session and the dispatcher pool, then clears the process so a later startListening can bind
 * again.
 */
package com.elnoto.v2.discovery.snmp.trap;

import com.elnoto.config.RAConfigService;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.snmp.SnmpTrap;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SnmpTrapReceiver {
    private static Logger log = Logger.getLogger(SnmpTrapReceiver.class.getName());

    private final String ipAddr;
    private final int port;

    /**
     * A non-null value means a start has been attempted, even one whose bind failed. Only
     * stopListening sets it back to null.
     */
    private TrapReceiverProcess trapReceiverProc;

    private Future<?> futureResult;
    private ExecutorService threadExecutor;

    public SnmpTrapReceiver(String ipAddr, int port) {
        this.ipAddr = ipAddr;
        this.port = port;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public int getPort() {
        return port;
    }

    public void startListening() throws TrapAlreadyListeningException, IOException {

        if (trapReceiverProc == null) {
            trapReceiverProc = new TrapReceiverProcess(ipAddr, port);
            threadExecutor = Executors.newSingleThreadExecutor();
            futureResult = threadExecutor.submit(trapReceiverProc);

            // Make sure we're bound to the ip/port
            try {
                // Waits up to one second so that a bind failure thrown from run surfaces here as
                // an ExecutionException. A normal return or a timeout both leave the receiver
                // counted as started.
                futureResult.get(1000, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // The ExecutionException message embeds the cause's text, so matching the bind
                // error turns it into TrapAlreadyListeningException. Any other failure is rethrown
                // as an IOException wrapping the cause.
                if (e.getMessage().contains("Address already in use: Cannot bind")) {
                    throw new TrapAlreadyListeningException("Address already in use: Cannot bind");
                }
                throw new IOException(e.getCause());
            } catch (InterruptedException e) {
                // An interrupt is logged and swallowed, and the method returns as if the bind had
                // succeeded.
                log.error("", e);
                log.debug("Interrupted! :)");
            } catch (TimeoutException e) {
                // Expected
            }
        }
        else {
            // A second call without stopListening in between lands here.
            throw new TrapAlreadyListeningException();   // Already listening
        }
    }

    public boolean isRunning() {
        if (trapReceiverProc == null) return false;
        return trapReceiverProc.isRunning();
    }

    public void stopListening() {
        if (trapReceiverProc != null) {
            try {
                trapReceiverProc.stopListening();
            } catch (Exception ex) {
                log.debug("Couldn't stop: " + ipAddr);
                log.error("", ex);
            }
            // Interrupts the executor thread, then waits up to one second for it to end. Failures
            // are logged, not thrown.
            threadExecutor.shutdownNow();
            try {
                threadExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.debug("Exception awaiting termination: " + ipAddr);
                log.error("", e);
            }
            trapReceiverProc = null;
        }
    }


    public class TrapReceiverProcess implements CommandResponder, Runnable {
        private final String ipAddr;
        private final int port;

        private AbstractTransportMapping transport;
        private Snmp snmp;
        private ThreadPool threadPool;
        /**
         * Set true on start. Set false on stop, or when isRunning finds the transport no longer
         * listening.
         */
        boolean running = false;
        private RAConfigService configService;

        public TrapReceiverProcess(String ipAddr, int port) {
            configService = BeanHolder.getBean(RAConfigService.class);

            this.ipAddr = ipAddr;
            this.port = port;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public int getPort() {
            return port;
        }

        @Override
        public void run() {
            try {
                startListening();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Has a side effect. If the transport has stopped listening, this releases every resource
         * through stopListening. It returns false before listen has created a transport.
         */
        public boolean isRunning() {
            if (transport == null) return false;
            if (!transport.isListening()) {
                running = false;
                stopListening();
            }
            return running;
        }

        public synchronized void startListening() throws IOException {
            running = true;
            listen(new UdpAddress(ipAddr + "/" + port));
        }

        private synchronized void listen(TransportIpAddress address) throws IOException{
            if (address instanceof TcpAddress) {
                transport = new DefaultTcpTransportMapping((TcpAddress) address);
            }
            else {
                transport = new DefaultUdpTransportMapping((UdpAddress) address);
            }

            // Incoming messages are dispatched on up to ten pooled threads. processPdu is
            // synchronized, so traps are still handled one at a time.
            threadPool = ThreadPool.create("DispatcherPool", 10);
            MessageDispatcher mtDispatcher =  new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

            // add message processing models
            mtDispatcher.addMessageProcessingModel(new MPv1());
            mtDispatcher.addMessageProcessingModel(new MPv2c());

            // add security protocols
            SecurityProtocols.getInstance().addDefaultProtocols();
            SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());

            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));

            snmp = new Snmp(mtDispatcher, transport);
            // The responder is registered before transport.listen so that no PDU arrives
            // unhandled.
            snmp.addCommandResponder(this);

            transport.listen();


            log.debug("Listening on " + address);
        }

        public synchronized void processPdu(CommandResponderEvent cmdRespEvent){
            PDU pdu = cmdRespEvent.getPDU();

            if (pdu != null) {
                // The peer address string records which device sent the trap.
                SnmpTrap trap = new SnmpTrap(pdu, cmdRespEvent.getPeerAddress().toString());

                RecordingAgentV2 raShell = configService.getRecentRAShell();
                // The trap is appended to the shell, and the whole shell is serialized as the
                // alert's JSON.
                raShell.addSnmpTrap(trap);

                QueueDto alertToQueue = new QueueDto();
                alertToQueue.setJsonViaObject(raShell);
                alertToQueue.setPriority(1);
                alertToQueue.setQueueDate(new Date());
                // 120 * 100 * 1000 = 12,000,000 ms, so the alert expires 200 minutes after it is
                // queued.
                alertToQueue.setExpireDate(new Date(new Date().getTime() + 120 * 100 * 1000));
                alertToQueue.setType(QueueDto.AlertType.FAST_TRAP);

                try {
                    QueueDao dao = BeanHolder.getBean(QueueDao.class);
                    dao.addToQueue(alertToQueue);

                    log.debug("QUEUEING: ");
                    log.debug(GsonUtils.getPrettyBasicGson().toJson(alertToQueue));
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        }

        /**
         * Each close is attempted even if an earlier one failed. Only the last exception caught is
         * logged.
         */
        private void stopListening(){
            running = false;
            Exception returnEx = null;

            try {
                transport.close();
            } catch (Exception ex) {
                returnEx = ex;
            }

            try {
                snmp.close();
            } catch (Exception ex) {
                returnEx = ex;
            }

            try {
                threadPool.cancel();
            } catch (Exception ex) {
                returnEx = ex;
            }

            if (returnEx != null) {
                log.error("", returnEx);
            }
        }
    }

    /**
     * Thrown by startListening when a process already exists or when the address is already bound.
     */
    public static class TrapAlreadyListeningException extends Exception {
        public TrapAlreadyListeningException(String s) {
            super(s);
        }

        public TrapAlreadyListeningException() {}
    }

    @Override
    public String toString() {
        // Calls isRunning, which may tear down a transport that has stopped listening.
        return String.format("SnmpTrapReceiver: %s:%d - Running: %s", ipAddr, port, isRunning());
    }
}
