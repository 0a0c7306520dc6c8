/*
 * Wraps MINA's KeepAliveFilter to log every received message and every completed write under the
 * tag kf, then hands each event to the parent unchanged. Heartbeat sending, reply detection and
 * timeouts therefore stay with the parent and the factory and policy it was built with.
 */
package com.galvatro.android53kf.Tcp53Service;

import com.galvatro.android53kf.log.Log;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

public class MyKeepAliveFilter extends KeepAliveFilter {
    /**
     * Creates a new instance.
     */
    public MyKeepAliveFilter(KeepAliveMessageFactory messageFactory, IdleStatus interestedIdleStatus,
                             KeepAliveRequestTimeoutHandler policy) {
        super(messageFactory, interestedIdleStatus, policy);
    }

    @Override
    public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session, Object message) throws Exception {
        // Calls toString on the message before delegating, so a null message would throw here
        // instead of reaching the parent.
        Log.d("kf", "GETT//messageReceived" + message.toString());
        super.messageReceived(nextFilter, session, message);
    }

    @Override
    public void messageSent(IoFilter.NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        Log.d("kf", "GETT//messageSent");
        super.messageSent(nextFilter, session, writeRequest);
    }
}
