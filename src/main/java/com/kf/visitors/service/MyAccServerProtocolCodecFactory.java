package com.kf.visitors.service;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The visitor channel's codec: AccResponseEncoder writes packages, AccRequestDecoder reads them.
 * Each session gets its own decoder, which keeps the bytes of an incomplete frame.
 */
public class MyAccServerProtocolCodecFactory implements ProtocolCodecFactory {
    private final ProtocolEncoder encoder = new AccResponseEncoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new AccRequestDecoder();
    }
}
