/*
 * Turns bytes from the TCP stream into lists of Message objects. Each packet has a fixed 56-byte
 * header: a 4-byte protocol string, int head length, short data type, long data number, 16-byte to
 * and from fields, int body length and a short check field. A URL-encoded body follows and is
 * parsed as JSON. doDecode waits until messageComplete finds a whole packet at the buffer start,
 * decodeBody reads it as UTF-8 or else GBK, and leftover bytes are decoded by recursion on a copy.
 */
package com.galvatro.android53kf.Tcp53Service;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.Tcp53Request.Tcp53Command;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.log.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 协议解码器
* */
public class RequestDecoder2 extends CumulativeProtocolDecoder {
    private static final String TAG = "RequestDecoder2";
    private static final String DEFAULT_CHARSET_NAME = "UTF-8";
    private static final String NEGATIVE_CHARSET_NAME = "GBK";
    /*
    * 正常编码.
    * */
    private static final CharsetDecoder DEFAULT_DECODER = Charset.forName(DEFAULT_CHARSET_NAME).newDecoder();
    /*
    * 正常编码解码失败时使用的备用编码
    * */
    private static final CharsetDecoder Negative_DECODER = Charset.forName(NEGATIVE_CHARSET_NAME).newDecoder();
    private CrashApplication crashApplication;

    public RequestDecoder2() {
        crashApplication = CrashApplication.getApplicationInstance();
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Returning true tells CumulativeProtocolDecoder a packet was consumed; false makes it
        // keep the bytes from the current position and wait for more data.
        boolean result = true;
        // 判断当前是否有一条完整的信息可读(包头 + body)
        if (messageComplete(in)) {
            // messageComplete left the position at the body start, so it is reset here to read the
            // header.
            in.position(0);
            List<Message> message;
            try {
                //正常编码
                message = decodeBody(in, DEFAULT_DECODER, DEFAULT_CHARSET_NAME);
            } catch (IOException e) {
                //特殊编码
                // The failed attempt moved the position; GBK reads the packet again from its header.
                in.position(0);
                // A CharacterCodingException from the UTF-8 decoder is an IOException, so
                // malformed UTF-8 lands here; if GBK fails as well, the exception leaves doDecode.
                message = decodeBody(in, Negative_DECODER, NEGATIVE_CHARSET_NAME);
            }
            // 写出去，消息将往下一个拦截器发送
            out.write(message);
            // Records a time for every decoded packet, including those decoded in the recursive
            // call; the list goes out even when decodeBody returned it empty.
            crashApplication.setHeartTime(System.currentTimeMillis());
            // 判断是否读完
            if (in.remaining() > 0) {
                // The position now sits at the end of the first packet; a 120-byte buffer holding
                // a 100-byte packet leaves 20 bytes.
                Logger.d("DaemonService 断包");
                // 记录已处理数据的位置
                int position = in.position();
                Log.e(TAG, "截断已经处理过的数据：" + in.position());
                //如果还有数据可读那么就递归再去解包。
                if (messageComplete(in)) {
                    in.position(position);
                    // The leftover is copied into a new buffer starting at 0 because
                    // messageComplete always reads from position 0.
                    IoBuffer buf = IoBuffer.allocate(in.remaining()).setAutoExpand(true);
                    byte[] bytes = new byte[in.remaining()];
                    in.get(bytes);
                    buf.put(bytes);
                    buf.position(0);
                    Log.e(TAG, " 粘包 " + new String(bytes));
                    // in.get moved the original buffer to its end, so the position goes back to
                    // the start of the leftover.
                    in.position(position);
                    boolean decoded = doDecode(session, buf, out);
                    // Advances the original buffer by what the recursive call consumed, also when
                    // it stopped at a partial packet, so the packets it wrote out are not decoded
                    // again; 70 bytes consumed from a leftover starting at 100 puts it at 170.
                    in.position(buf.position() + position);
                    // When the copy held only whole packets, everything is consumed and true is
                    // returned.
                    if (decoded) {
                        return result;
                    }
                }
                // Returning false after a partial tail keeps those bytes buffered until more
                // arrive.
                result = false;
            } else {
                Logger.d("DaemonService true");
            }
        } else {
            result = false;
            // 设置当前的position的值为0
            in.position(0);
        }
        return result;
    }


    /**
     * Reads the header fields in wire order, then body_length bytes, and URL-decodes them with the
     * same charset. It tries the body first as one JSON object, then as a JSON array. Each
     * resulting Message carries every header value as a string and each top-level JSON key in its
     * parameters. If neither parse works, the list comes back empty. An array element that fails,
     * such as one without cmd, ends parsing with only the earlier elements kept.
     */
    private List<Message> decodeBody(IoBuffer in, CharsetDecoder charsetDecoder, String charsetName) throws
            IOException {
        List<Message> messageList = new ArrayList<>();
        String protocol = in.getString(4, charsetDecoder);
        int head_length = in.getInt();
        short data_type = in.getShort();
        long data_num = in.getLong();
        // getString with a field size always advances 16 bytes and stops the text at a zero byte;
        // the trims below remove any padding left in the text.
        String to = in.getString(16, charsetDecoder);
        String from = in.getString(16, charsetDecoder);
        int body_length = in.getInt();
        short jiaoyan = in.getShort();
        String body = URLDecoder.decode(in.getString(body_length, charsetDecoder), charsetName);
        try {//如果是单个JSON
            Message message = new Message();
            Map<String, String> headers = message.getHeaders();
            Map<String, String> parameters = message.getParameters();

            headers.put("protocol", protocol);
            headers.put("head_length", String.valueOf(head_length));
            headers.put("data_type", String.valueOf(data_type));
            headers.put("data_num", String.valueOf(data_num));
            headers.put("from", from.trim());
            headers.put("to", to.trim());
            headers.put("body_length", String.valueOf(body_length));
            headers.put("jiaoyan", String.valueOf(jiaoyan));
            // The stored body is trimmed, but the parsing below uses the untrimmed string.
            message.setBody(body.trim());
            // With a zero body length no JSON is parsed, and the message has empty parameters.
            if (body_length > 0) {
                JSONObject jsonObj = new JSONObject(body);
                Iterator<String> it = jsonObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = jsonObj.getString(key);
                    parameters.put(key, value);
                }
            }
            messageList.add(message);
        } catch (JSONException e) {
            try {//如果是多JSON
                Logger.d("DaemonService Json" + body);
                JSONArray jsonArry = new JSONArray(body);
                for (int i = 0; i < jsonArry.length(); i++) {
                    JSONObject jsonObj = jsonArry.getJSONObject(i);
                    Message message = new Message();
                    Map<String, String> headers = message.getHeaders();
                    Map<String, String> parameters = message.getParameters();

                    headers.put("protocol", protocol);
                    headers.put("head_length", String.valueOf(head_length));
                    headers.put("data_type", String.valueOf(data_type));
                    headers.put("data_num", String.valueOf(data_num));
                    headers.put("from", from.trim());
                    headers.put("to", to.trim());
                    headers.put("body_length", String.valueOf(body_length));
                    headers.put("jiaoyan", String.valueOf(jiaoyan));
                    message.setBody(jsonObj.toString().trim());
                    if (Tcp53Command.SRV.equals(jsonObj.getString("cmd"))) {//返回的服务器列表
                        Iterator<String> it = jsonObj.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = jsonObj.getString(key);
                            parameters.put(key, value);
                        }
                        messageList.add(message);
                        //解析到服务器列表后直接返回，不再处理后面的元素
                        return messageList;
                    }
                    Iterator<String> it = jsonObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = jsonObj.getString(key);
                        parameters.put(key, value);
                    }
                    Logger.d("QQQQQQQ" + message.getBody().toString());
                    messageList.add(message);
                }
            } catch (JSONException e1) {
            }
        }
        return messageList;
    }

    private boolean messageComplete(IoBuffer in) throws Exception {
        boolean result = false;
        // 设置当前的position的值为0
        in.position(0);
        // 总长度大于4个字节
        if (in.remaining() >= 4) {
            // 56 is the header size, 4+4+2+8+16+16+4+2 bytes, and 50 is the offset of body_length,
            // the sum of the fields before it.
            Integer headLength = 56;
            Integer bodyLengthPosition = 50;
            if (headLength != null && bodyLengthPosition != null) {
                // 如果可读长度不小于头长度
                if (in.remaining() >= headLength) {
                    //获取body的长度
                    int body_length = in.getInt(bodyLengthPosition);
                    //设置当前position的值为body开始的位置
                    in.position(headLength);
                    //获取buffer中body可读长度
                    int remain = in.remaining();
                    //如果可读长度大于包体的长度，则返回true
                    if (remain >= body_length ) {
                        // With body_length 30, at least 86 bytes must be buffered; extra bytes
                        // after the body still count as complete.
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
