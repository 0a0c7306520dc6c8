/*
 * Encodes an outgoing TcpMessage into a byte buffer for MINA. It URL-encodes the body and, only
 * when the protocol header is "1.01", writes these fields in order: header length, type, number,
 * padded to/from fields, body length, check code and body. For any other protocol the flipped
 * buffer is empty and is still written to the output.
 */
package com.kf.visitors.util.tcpService;

import com.kf.visitors.entity.TcpMessage;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;

import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 将要发送的内容转为二进制
 *
 */
public class TcpResponseEncoder2 extends ProtocolEncoderAdapter {

    private static final String TAG = "ResponseEncoder2";

    @Override
    public void encode(IoSession session, Object object, ProtocolEncoderOutput out) throws Exception {
        // Starts at 256 bytes and grows as needed, since the padded fields and the body can exceed
        // that.
        IoBuffer buffer = IoBuffer.allocate(256);
        buffer.setAutoExpand(true);
        // A CharsetEncoder keeps state while it works, so each call has its own.
        CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();

        try {
            TcpMessage msg = (TcpMessage) object;
            String protocol = msg.getHeader("protocol");
            String totalBodyStr = msg.getBody();
            // Percent-encoding makes the body pure ASCII: a space becomes "+", and each UTF-8 byte
            // of a non-ASCII character becomes %XX, so one Chinese character grows to 9 chars.
            String totalBodyStrEncode = URLEncoder.encode(totalBodyStr, "utf-8");

            if ("1.01".equals(protocol)) {//V1.01协议
                // A missing or non-numeric header makes valueOf throw NumberFormatException here.
                // The catch below does not handle it, so it leaves encode unchanged.
                buffer.putInt(Integer.valueOf(msg.getHeader("head_length")));//头部长度
                buffer.putShort(Short.valueOf(msg.getHeader("data_type")));//消息类型
                buffer.putLong(Long.valueOf(msg.getHeader("data_num")));
                buffer.putString(Filestool.addStringLength(msg.getHeader("to"), 16), encoder);//to
                buffer.putString(Filestool.addStringLength(msg.getHeader("from"), 16), encoder);//from
                // Because the encoded body is ASCII, its char count equals its byte count. For
                // example, "a b" encodes to "a+b" and writes 3.
                buffer.putInt(totalBodyStrEncode.length());// body 长度
                buffer.putShort(Short.valueOf(msg.getHeader("jiaoyan")));// 校验码
                buffer.putString(totalBodyStrEncode, encoder);//body
            }
        } catch (CharacterCodingException e) {
            e.printStackTrace();
            throw e;
        }

        // Flips so the write covers exactly the bytes put above, starting from position 0.
        buffer.flip();
        Log.logD(TAG, "write:ResponseEncoder");
        out.write(buffer);
    }
}
