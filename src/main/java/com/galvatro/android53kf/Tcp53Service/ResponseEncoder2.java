/*
 * Writes a Message as one packet in the layout RequestDecoder2 reads. Header values are taken from
 * the message's string headers and parsed to their binary widths, and the body is URL-encoded
 * UTF-8. A failure while filling the buffer is rethrown. After a successful write, the heart time
 * on CrashApplication is updated.
 */
package com.galvatro.android53kf.Tcp53Service;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.Filestool;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/*
*   协议编码器
* */
public class ResponseEncoder2 extends ProtocolEncoderAdapter {
    private static final CharsetEncoder DEFAULT_ENCODER = Charset.forName("UTF-8").newEncoder();
    private CrashApplication crashApplication;

    public ResponseEncoder2() {
        crashApplication = CrashApplication.getApplicationInstance();
    }

    @Override
    public void encode(IoSession session, Object object, ProtocolEncoderOutput out) throws Exception {
        IoBuffer buffer = IoBuffer.allocate(256);
        buffer.setAutoExpand(true);
        try {
            Message message = (Message) object;
            Logger.d("心跳流程 ResponseEncoder2 encode 27 " + message.toString());
            String protocol = message.getHeader("protocol");
            String encodeStr = URLEncoder.encode(message.getBody(), "utf-8");
            // Written with no length prefix, so the protocol header must encode to exactly 4 bytes
            // for the decoder's 4-byte read to line up.
            buffer.putString(protocol, DEFAULT_ENCODER);
            buffer.putInt(Integer.valueOf(message.getHeader("head_length")));
            buffer.putShort(Short.valueOf(message.getHeader("data_type")));
            buffer.putLong(Long.valueOf(message.getHeader("data_num")));
            // Passed through Filestool.addStringLength with 16, the width the decoder reads for
            // each address field.
            buffer.putString(Filestool.addStringLength(message.getHeader("to"), 16), DEFAULT_ENCODER);
            buffer.putString(Filestool.addStringLength(message.getHeader("from"), 16), DEFAULT_ENCODER);
            // The URL-encoded text is all ASCII, so its char count equals its UTF-8 byte count; a
            // body of ten Chinese characters becomes 90 chars and 90 bytes.
            buffer.putInt(encodeStr.length());
            buffer.putShort(Short.valueOf(message.getHeader("jiaoyan")));
            buffer.putString(encodeStr, DEFAULT_ENCODER);
        } catch (Exception e) {
            e.printStackTrace();
            // The partly filled buffer is not written: the write fails instead.
            throw e;
        }

        // flip sets the limit to the bytes written and rewinds to 0, so only the packet is sent.
        buffer.flip();
        out.write(buffer);

        crashApplication.setHeartTime(System.currentTimeMillis());

    }
}
