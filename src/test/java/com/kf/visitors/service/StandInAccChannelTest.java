package com.kf.visitors.service;

import static com.galvatro.android53kf.StandInTestSupport.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.utils.ConfigManger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StandInServer;

/** The visitor channel as the app's codec (AccResponseEncoder / AccRequestDecoder) speaks it to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StandInAccChannelTest {
    private StandInServer server;
    private NioSocketConnector connector;
    /**
     * Filled on the MINA I/O thread by the handler and read on the test thread by next(), so it
     * has to be a thread-safe blocking queue.
     */
    private final BlockingQueue<AccMessage> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, 0, 0, "stubs/server/seed.json");
        ConfigManger config = ConfigManger.getInstance(RuntimeEnvironment.getApplication());
        storeLogin(config, server);
        config.setString("alias", "demo.kf.vendor.example");
    }

    @After
    public void tearDown() {
        // connector stays null in the decoder-only test, which never creates one.
        if (connector != null) connector.dispose();
        server.stop();
    }

    @Test
    public void visitorArrivesIsListedAndLeaves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        connector = new NioSocketConnector();
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MyAccServerProtocolCodecFactory()));
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void messageReceived(IoSession session, Object message) {
                // The app's decoder emits a List of messages for each frame, so the list is
                // flattened here and the queue holds single messages.
                received.addAll((List<AccMessage>) message);
            }
        });
        // The port is read back from the running server through accPort() rather than fixed in the
        // test.
        IoSession session = connector.connect(new InetSocketAddress("acc.api.vendor.example", server.accPort()))
                .awaitUninterruptibly().getSession();

        session.write(MessageManager.getVistorsMessage(context, MessageManager.getLoginVistorsbody(context, "10001", "72000001")));
        AccMessage login = next("LGI");
        assertEquals("ok", new JSONObject(login.getBody()).getString("result"));

        Map<String, String> arrival = new HashMap<>();
        arrival.put("page", "http://www.portal.example/shoes.html");
        arrival.put("referrer", "http://www.baidu.com/s?wd=shoes");
        arrival.put("keyword", "shoes");
        // Calls the same server method that the /visitor/arrive HTTP route uses; the returned khid
        // is what later pushes are matched against.
        String khid = server.visitorArrive(arrival, "127.0.0.1").getString("khid");
        AccMessage acc = next("ACC");
        JSONObject visitor = new JSONObject(acc.getBody());
        assertEquals(khid, visitor.getString("khid"));
        assertEquals("http://www.portal.example/shoes.html", visitor.getString("last_url"));
        assertEquals("shoes", visitor.getString("keyword"));
        assertEquals(36, acc.getHeaders("PackageId").length());
        assertNotEquals(login.getHeaders("PackageId"), acc.getHeaders("PackageId"));

        session.write(MessageManager.getVistorsMessage(context, MessageManager.getACLbody(context)));
        JSONObject row = new JSONObject(next("ACL").getBody()).getJSONArray("rowdatas").getJSONObject(0);
        assertEquals(khid, row.getString("khid"));
        assertEquals("0", row.getString("status"));

        Map<String, String> leave = new HashMap<>();
        leave.put("khid", khid);
        // true selects the leave variant, the one the /visitor/leave route uses; /visitor/end
        // passes false.
        server.visitorGo(leave, true);
        assertEquals(khid, new JSONObject(next("LEV").getBody()).getString("khid"));
        assertTrue(server.visitorList(new HashMap<String, String>()).getJSONArray("visitors").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFrameOfAnotherVersionOrWithAnUnreadableHeaderIsSkippedWhole() throws Exception {
        // MINA's in-memory codec session collects encoder and decoder output in queues, so the
        // codec runs without a connection.
        ProtocolCodecSession codec = new ProtocolCodecSession();
        byte[] otherVersion = frame(codec, "LGI");
        // Byte 4 is the first Version byte, after the 4-byte HeadLen.
        otherVersion[4] = 2;
        byte[] unreadable = frame(codec, "LGI");
        unreadable[8] = (byte) 0xFF; // ClientId, not UTF-8
        // All three frames go into one buffer, so a single decode call has to step over each bad
        // frame by its length and still find the ACL frame after them.
        IoBuffer in = IoBuffer.allocate(1024).setAutoExpand(true)
                .put(otherVersion).put(unreadable).put(frame(codec, "ACL")).flip();
        new AccRequestDecoder().decode(codec, in, codec.getDecoderOutput());

        List<AccMessage> decoded = new ArrayList<>();
        for (Object frame : codec.getDecoderOutputQueue()) decoded.addAll((List<AccMessage>) frame);
        // Exactly one message means neither corrupted frame produced a partial message.
        assertEquals(1, decoded.size());
        assertEquals("ACL", new JSONObject(decoded.get(0).getBody()).getString("cmd"));
    }

    /**
     * Each call adds one buffer to the encoder queue and polls it straight back off, so the queue
     * is empty again between calls.
     */
    private static byte[] frame(ProtocolCodecSession codec, String cmd) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new AccResponseEncoder().encode(codec, MessageManager.getVistorsMessage(context,
                new JSONObject().put("cmd", cmd).toString()), codec.getEncoderOutput());
        IoBuffer buffer = (IoBuffer) codec.getEncoderOutputQueue().poll();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private AccMessage next(String cmd) throws Exception {
        // Each poll waits up to 5 seconds; messages whose cmd differs, or that have no cmd
        // (optString gives ""), are dropped for good.
        for (AccMessage m; (m = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (cmd.equals(new JSONObject(m.getBody()).optString("cmd"))) return m;
        }
        // Always fails, so it works as a fail() with a message; the return below is never reached.
        assertNotNull("no " + cmd + " from the stand-in", null);
        return null;
    }
}
