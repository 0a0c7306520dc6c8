package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The stand-in server's main agent channel (part of {@link StandInServer}), the peer of the app's Netty
 * client: each frame is a big-endian int length that counts itself, then zlib-compressed UTF-8 JSON.
 * The app keeps it open without heartbeats, so idle connections stay.
 */
class MainChannel {

    private final StandInServer s;
    private final EventLoopGroup boss = new NioEventLoopGroup(1), workers = new NioEventLoopGroup();
    private final Channel server;

    MainChannel(StandInServer s, int port) {
        this.s = s;
        server = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(16 << 20, 0, 4, -4, 4),
                                new LengthFieldPrepender(4, 4), new ByteArrayDecoder(), new Handler());
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).syncUninterruptibly().channel();
    }

    int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    void stop() {
        server.close().syncUninterruptibly();
        boss.shutdownGracefully();
        workers.shutdownGracefully();
    }

    void send(Channel ch, JSONObject frame) {
        String text = frame.toJSONString();
        StandInServer.log("main → " + text);
        ch.writeAndFlush(Unpooled.wrappedBuffer(deflate(text.getBytes(StandardCharsets.UTF_8))));
    }

    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    static byte[] inflate(byte[] data) throws Exception {
        Inflater i = new Inflater();
        i.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!i.finished()) {
            int n = i.inflate(buf);
            if (n == 0 && (i.needsInput() || i.needsDictionary())) break;
            out.write(buf, 0, n);
        }
        i.end();
        return out.toByteArray();
    }

    private class Handler extends SimpleChannelInboundHandler<byte[]> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws Exception {
            String text = new String(inflate(msg), StandardCharsets.UTF_8);
            StandInServer.log("main ← " + text);
            s.onMainMessage(ctx.channel(), JSON.parseObject(text));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            s.onMainClosed(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            StandInServer.log("main channel error: " + cause);
        }
    }
}
