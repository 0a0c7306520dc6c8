/*
 * Connects a plain Netty client to a StandInServer using the framing of the app's main channel and
 * plays the agent's side of a visitor chat: log in, receive the visitor's text, reply, then see
 * the acknowledgement and the server's record of the reply. Outgoing JSON is UTF-8 encoded,
 * zlib-compressed and length-prefixed; incoming frames are stripped of their length, decompressed,
 * parsed and put on a queue. The test thread drains that queue with a 5-second timeout per frame.
 * setUp opens a fresh server and connection for each test, and tearDown closes them.
 */
package com.galvatro.android53kf.handler;

import static com.galvatro.android53kf.StandInTestSupport.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.ZLibUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StandInServer;

/** The main channel in the app's framing (Tcp53ConnectService's pipeline, ZLibUtils, JsonMessageUtils) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StandInMainChannelTest {
    private StandInServer server;
    /**
     * One event-loop thread serves the single connection; tearDown shuts it down.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    /**
     * Filled on the Netty thread and drained on the test thread, so a blocking, thread-safe queue
     * carries frames between them.
     */
    private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
    private Channel channel;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, 0, 0, "stubs/server/seed.json");
        // Runs before any frame is built, because MessageManager.getTQSTbody later builds its
        // request from the same application context.
        storeLogin(ConfigManger.getInstance(RuntimeEnvironment.getApplication()), server);
        // sync() blocks until the connection is up, so a test can send as soon as setUp returns.
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Inbound, the 4-byte length at offset 0 counts its own 4 bytes, hence the
                        // -4 adjustment, and those 4 bytes are stripped before ByteArrayDecoder.
                        // Outbound, LengthFieldPrepender(4, 4) writes the payload length plus 4,
                        // so a 100-byte payload goes out with the length 104.
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, -4, 4),
                                new LengthFieldPrepender(4, 4), new ByteArrayDecoder(),
                                new SimpleChannelInboundHandler<byte[]>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws Exception {
                                        // Each payload is zlib-decompressed, read as UTF-8 and
                                        // parsed; a frame that throws here never reaches the
                                        // queue, and next() then times out.
                                        frames.add(JSON.parseObject(new String(ZLibUtils.decompress(msg), "utf-8")));
                                    }
                                });
                    }
                })
                .connect("tcp.api.vendor.example", server.tcpPort()).sync().channel();
    }

    @After
    public void tearDown() {
        // Closes the client first, then its event loop, then the server.
        channel.close();
        group.shutdownGracefully();
        server.stop();
    }

    @Test
    public void visitorTalkIsRelayedBothWaysWithTheAck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The LGN request is built as a flat map and turned into JSON by the app's
        // JsonMessageUtils, as the app sends it.
        Map<String, Object> lgn = new HashMap<>();
        lgn.put("cmd", "LGN");
        lgn.put("id6d", "10001");
        lgn.put("dwid", "72000001");
        lgn.put("device_id", "test-device");
        lgn.put("p_type", "1");
        send(JsonMessageUtils.MapToJsonString(lgn));
        // item skips frames until one whose datas array holds an LGN entry; status and isLogin of
        // "1" mean the login succeeded.
        JSONObject login = item("LGN");
        assertEquals("1", login.getString("status"));
        assertEquals("1", login.getString("isLogin"));

        // visitorArrive returns JSON with the new visitor's khid, which keys both the visitor's
        // messages and the agent's reply.
        String khid = server.visitorArrive(new HashMap<String, String>(), "127.0.0.1").getString("khid");
        Map<String, String> say = new HashMap<>();
        say.put("khid", khid);
        say.put("text", "你好，有货吗");
        server.visitorSay(say);
        // ILOK, naming the visitor, must arrive before TQST: item consumes every frame it passes
        // over, so a TQST that came first would be lost and the next wait would time out.
        assertEquals(khid, item("ILOK").getString("guest_id"));
        JSONObject tqst = item("TQST");
        // In TQST, sid is the visitor and did is the agent who receives the text.
        assertEquals(khid, tqst.getString("sid"));
        assertEquals("10001", tqst.getString("did"));
        assertEquals("你好，有货吗", tqst.getString("msg"));

        // The reply goes from agent 10001 to the visitor, with mark-1 as the id the
        // acknowledgement has to echo.
        send(MessageManager.getTQSTbody(context, "10001", khid, "72000001", "0", "1", "有的", "mark-1"));
        // Other frames may come first; only the one with p_type 2 is the acknowledgement, and
        // next() fails if none comes within 5 seconds.
        JSONObject ack = next();
        while (!"2".equals(ack.getString("p_type"))) ack = next();
        assertEquals("TQST", ack.getString("cmd"));
        assertEquals("mark-1", ack.getString("id"));
        // The last entry in the server's own record of the talk is the reply, so it was stored and
        // not just acknowledged.
        JSONArray seen = server.visitorMessages(say).getJSONArray("messages");
        assertEquals("有的", seen.getJSONObject(seen.size() - 1).getString("msg"));
    }

    private void send(String json) throws Exception {
        // The prepender in the pipeline adds the length; sync() waits for the write to finish, so
        // a failed write surfaces here.
        channel.writeAndFlush(Unpooled.copiedBuffer(ZLibUtils.compress(json.getBytes("utf-8")))).sync();
    }

    private JSONObject next() throws Exception {
        // poll returns null after 5 seconds with no frame, and the assertion turns that into a
        // failure.
        JSONObject f = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame from the stand-in", f);
        return f;
    }

    /**
     * Drains frames until a datas entry with the wanted cmd appears. Frames without a datas array
     * and entries with other commands are dropped, so whatever is read here is gone for later
     * calls. The loop ends only by returning a match or by next() failing.
     */
    private JSONObject item(String cmd) throws Exception {
        while (true) {
            JSONArray datas = next().getJSONArray("datas");
            for (int i = 0; datas != null && i < datas.size(); i++) {
                if (cmd.equals(datas.getJSONObject(i).getString("cmd"))) return datas.getJSONObject(i);
            }
        }
    }
}
