package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * The stand-in server's visitor channel (part of {@link StandInServer}), the peer of the app's MINA ACC
 * client. A packet is a 92-byte big-endian header (HeadLen 92, Version 01000000, ClientId[36],
 * PackageId[36], PackageType 1 normal / 2 ack, Protocol 1 one body / 2 JSON array, State "ok",
 * BodyLen, Type 2) and a URL-encoded UTF-8 JSON body. Every packet sent gets a fresh PackageId.
 */
class AccChannel {

    static final int HEAD_LEN = 92;
    static final byte[] VERSION = {1, 0, 0, 0};

    static class Packet {
        String clientId, packageId, state, body;
        short packageType, protocol, type;
    }

    private static final String CLIENT_ID = "client_id", COMPANY = "company_id";

    private final StandInServer s;
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    AccChannel(StandInServer s, int port) throws IOException {
        this.s = s;
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodecFactory() {
            @Override
            public ProtocolEncoder getEncoder(IoSession session) {
                return new Encoder();
            }

            @Override
            public ProtocolDecoder getDecoder(IoSession session) {
                return new Decoder();
            }
        }));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                Packet p = (Packet) message;
                session.setAttribute(CLIENT_ID, p.clientId);
                StandInServer.log("ACC ← type " + p.packageType + " " + p.body);
                if (p.packageType == 2 || p.body.isEmpty()) return; // the app's acks
                String body = p.body.trim();
                if (body.startsWith("[")) { // an array body, whatever Protocol says
                    for (Object o : JSON.parseArray(body)) s.onAccMessage(session, (JSONObject) o);
                } else {
                    s.onAccMessage(session, JSON.parseObject(body));
                }
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                StandInServer.log("ACC channel error: " + cause);
            }
        });
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    int port() {
        return acceptor.getLocalAddress().getPort();
    }

    void stop() {
        acceptor.unbind();
        acceptor.dispose(false);
    }

    void register(IoSession session, String companyId) {
        session.setAttribute(COMPANY, companyId);
    }

    void send(IoSession session, JSONObject body) {
        Packet p = new Packet();
        p.clientId = String.valueOf(session.getAttribute(CLIENT_ID, ""));
        p.packageId = UUID.randomUUID().toString();
        p.packageType = 1;
        p.protocol = 1;
        p.state = "ok";
        p.type = 2;
        p.body = body.toJSONString();
        StandInServer.log("ACC → " + p.body);
        session.write(p);
    }

    /** To every visitor channel logged in for the company. */
    void broadcast(String companyId, JSONObject body) {
        for (IoSession session : acceptor.getManagedSessions().values()) {
            if (companyId.equals(session.getAttribute(COMPANY))) send(session, body);
        }
    }

    static byte[] fixed(String s, int len) {
        return Arrays.copyOf(String.valueOf(s).getBytes(StandardCharsets.UTF_8), len);
    }

    static class Encoder extends ProtocolEncoderAdapter {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            Packet p = (Packet) message;
            byte[] body = URLEncoder.encode(p.body, "UTF-8").getBytes(StandardCharsets.US_ASCII);
            IoBuffer buf = IoBuffer.allocate(HEAD_LEN + body.length);
            buf.putInt(HEAD_LEN).put(VERSION).put(fixed(p.clientId, 36)).put(fixed(p.packageId, 36))
                    .putShort(p.packageType).putShort(p.protocol).put(fixed(p.state, 2)).putInt(body.length)
                    .putShort(p.type).put(body);
            buf.flip();
            out.write(buf);
        }
    }

    static class Decoder extends CumulativeProtocolDecoder {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            if (in.remaining() < HEAD_LEN) return false;
            int start = in.position();
            int bodyLen = in.getInt(start + 86);
            if (bodyLen < 0) throw new IOException("bad BodyLen " + bodyLen);
            if (in.remaining() < HEAD_LEN + bodyLen) return false;
            in.getInt();
            byte[] version = new byte[4], clientId = new byte[36], packageId = new byte[36], state = new byte[2];
            in.get(version).get(clientId).get(packageId);
            Packet p = new Packet();
            p.packageType = in.getShort();
            p.protocol = in.getShort();
            in.get(state);
            in.getInt();
            p.type = in.getShort();
            byte[] body = new byte[bodyLen];
            in.get(body);
            p.clientId = text(clientId);
            p.packageId = text(packageId);
            p.state = text(state);
            p.body = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
            if (Arrays.equals(version, VERSION)) out.write(p);
            return true;
        }

        private static String text(byte[] b) {
            return new String(b, StandardCharsets.UTF_8).replace("\0", "").trim();
        }
    }
}
