/*
 * Joins a running domain through a connection broker. doAction gathers the broker address and
 * either a user name and password or TLS key store settings, builds the matching secure identity,
 * and opens a ManagedDomain. It then blocks on a DomainReadyListener until the domain reports its
 * first status update as finished or failed, or the timeout runs out. The joined domain is
 * registered with the management context only on success.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.impl.entity.DomainAdapter;
import com.bridarix.management.impl.entity.ManagedDomain;
import com.bridarix.management.impl.entity.SecureSocketListener;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * join a domain
 */
public class JoinOp extends AbstractOperation {

    private static final int DEFAULT_TIMEOUT = 10; // seconds

    public JoinOp(ManagementContext context) {
        super("join", context);
    }

    @Override
    public String getHelp() {
        return "domain $broker $user $password";
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        if (!modifier.equals("domain")) {
            throw new IllegalArgumentException("Unknown modifier: " + modifier);
        }

        // The broker and enableTLS inputs come first. The rest depends on the enableTLS scan of
        // the args below.
        List<AbstractOperation.InputSpec> inputs = new ArrayList<>();
        inputs.add(new AbstractOperation.InputSpec("Connection broker", "broker", null));
        AbstractOperation.InputSpec tlsInput = new AbstractOperation.InputSpec("Enable use of TLS", "enableTLS", null);
        inputs.add(tlsInput);

        // An enableTLS that no argument gives is read from the properties, or else asked for, now,
        // so that the inputs chosen below follow it.
        List<String> argList = new ArrayList<>();
        args.forEach(argList::add);
        // contains matches any element, key or value alike. The appended pair makes enableTLS
        // explicit, so both the scan below and getInputs see the same value.
        if (!argList.contains("enableTLS")) {
            String tls = getContext().getProperties().getProperty("enableTLS");
            argList.add("enableTLS");
            argList.add(tls != null ? tls : tlsInput.prompt(getContext().shouldPrompt()));
        }

        // Check if TLS is enabled
        if (!isTLSEnabledInProps(argList)) {
            // Add credentials if not using TLS
            inputs.add(new AbstractOperation.InputSpec("Domain username", "user", null));
            inputs.add(new AbstractOperation.InputSpec("Domain password", "password", null));
        } else {
            // Add keyStore credentials if TLS is enabled
            inputs.add(new AbstractOperation.InputSpec("TLS key file", "keyStore", null));
            inputs.add(new AbstractOperation.InputSpec("TLS key type", "keyStoreType", null));
            inputs.add(new AbstractOperation.InputSpec("TLS key password", "keyStorePassword", null));
        }

        OperationParams params = getInputs(argList, inputs);
        DomainReadyListener listener = new DomainReadyListener();
        InetSocketAddress addr = splitAddress(params.getRequiredParam("broker"));
        boolean enableTLS = params.getBoolParam("enableTLS");
        
        SecureSocketListener.SecureIdentity identity;
        
        /**
         * If TLS is enabled the next inputs are the keyStore file, type and password
         * Otherwise continue with credentials
         */
        if (enableTLS) {
            String keyStoreFileName = params.getRequiredParam("keyStore");
            String keyType = params.getRequiredParam("keyStoreType");
            String keyPass = params.getRequiredParam("keyStorePassword");

            identity = new SecureSocketListener.TLSSecureIdentity(keyStoreFileName, keyType, keyPass);
        } else {
            String user = params.getRequiredParam("user");
            String password = params.getRequiredParam("password");
            identity = new SecureSocketListener.SRPSecureIdentity(user, password);
        }

        Domain d = null;
        try {
            // The same connectTimeout, 10 seconds by default, bounds the connection attempt,
            // passed in milliseconds (10 s gives 10000), and also the wait for the first status
            // update.
            long connectTimeout = params.getIntParam("connectTimeout", DEFAULT_TIMEOUT);
            d = new ManagedDomain(addr.getAddress(), addr.getPort(), identity, listener,
                    (int) TimeUnit.SECONDS.toMillis(connectTimeout));
            // On timeout the half-joined domain is disconnected before throwing. That
            // RuntimeException, like an InterruptedException from the wait or a failure in the
            // constructor, is caught below and wrapped by buildException.
            if (!listener.await(connectTimeout, TimeUnit.SECONDS)) {
                d.disconnect();
                throw new RuntimeException(String.format("Timed out (%d s) waiting to join domain", connectTimeout));
            }
        } catch (Exception e) {
            throw buildException("Failed to enter domain", e);
        }

        // statusUpdateFailed released the latch and stored its cause before counting down, so the
        // cause is visible here. The domain is then disconnected rather than registered.
        if (listener.failureCause != null) {
            d.disconnect();
            throw buildException("Failed to enter domain", listener.failureCause);
        }
        // Only a domain whose first status update finished is handed to the context, together with
        // the identity used to join it.
        getContext().addDomain(d, identity);
        return "Joined domain: " + d.getName();
    }

    /**
     * Releases the waiting join on the first status callback of either kind. The latch counts down
     * only once, so later callbacks do not change what await returned.
     */
    public static class DomainReadyListener extends DomainAdapter {

        private final CountDownLatch latch;
        /**
         * volatile so that a write from whichever thread runs the callback is seen by the joining
         * thread.
         */
        private volatile Throwable failureCause = null;

        public DomainReadyListener() {
            this.latch = new CountDownLatch(1);
        }

        @Override
        public void statusUpdateFinished(Agent broker) {
            latch.countDown();
        }

        @Override
        public void statusUpdateFailed(Agent broker, Throwable cause) {
            this.failureCause = cause;
            latch.countDown();
        }

        public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
            return latch.await(timeout, unit);
        }
    }

    /*
     * Iterates over arguments and checks if TLS is enabled, also checks for missing values
     */
    private boolean isTLSEnabledInProps(Iterable<String> args) {
        // Reads the list as key/value pairs. An odd count throws for the last key, and each
        // enableTLS pair overwrites the result, so the last one wins. Boolean.parseBoolean gives
        // true only for "true" in any letter case, so a value such as "yes" leaves TLS off.
        boolean isEnabled = false;
        Iterator<String> it = args.iterator();
        while (it.hasNext()) {
            String param = it.next();
            if (!it.hasNext()) {
                throw new IllegalArgumentException("Missing value for " + param);
            }

            if (param.equals("enableTLS")) {
                isEnabled = Boolean.parseBoolean(it.next());
                continue;
            }

            // Skips the value of any other key, so the next read is a key again.
            it.next();
        }
        return isEnabled;
    }

}
