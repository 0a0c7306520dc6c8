/*
 * Turns the byte stream of the visitor TCP connection into lists of AccMessage objects, one list
 * per frame. MINA calls doDecode with all bytes gathered so far. doDecode waits until the 92-byte
 * header and the BodyLen bytes it announces are both buffered, then passes the frame to decodeBody
 * and moves the buffer past the whole frame. decodeBody reads the header fields in order and
 * URL-decodes the body. It builds one message for protocol 1, or one per JSON array element for
 * protocol 2, and copies the header values into each message. Each decoded frame also refreshes
 * the app's heartbeat time.
 */
package com.kf.visitors.service;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.log.CrashApplication;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccRequestDecoder extends CumulativeProtocolDecoder {

    private String TAG = "AccRequestDecoder";
    private static final String DEFAULT_CHARSET_NAME = "UTF-8";
    /**
     * Only frames whose four version bytes equal these are turned into messages; frames of any
     * other version give an empty list.
     */
    private static final byte[] VERSION = { 1, 0, 0, 0 };
    // A CharsetDecoder keeps state while it works, so each session's decoder has its own.
    private final CharsetDecoder DEFAULT_DECODER = Charset.forName(
            DEFAULT_CHARSET_NAME).newDecoder();
    /**
     * Shared app object whose heartbeat time is refreshed after each frame, so
     * ConnVistorsService's timers see incoming traffic as activity.
     */
    private CrashApplication crashApplication = CrashApplication.getApplicationInstance();

    public static int bytesToInt(byte[] src, int offset) { // byte 数组转 int（大端）
        // Masking with 0xFF stops sign extension: without it, byte -1 would become 0xFFFFFFFF
        // before shifting; bytes {0,0,1,2} give 258.
        return (src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF);
    }

    /**
     * Returning false makes MINA keep the unread bytes and call again once more data arrives;
     * returning true makes it call again at once on what is left.
     */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
                               ProtocolDecoderOutput out) throws Exception {

        boolean hasMore = false;

        if (in.remaining() >= 92) { // 剩余长度大于报文头长度

            // the header is 92 bytes; BodyLen sits at offset 86
            byte[] sizeBytes = new byte[90];
            // mark the position of the buffer (position 0)
            in.mark();
            // The first 90 bytes cover HeadLen 4, Version 4, ClientId 36, PackageId 36,
            // PackageType 2, Protocol 2 and State 2, which total 86, then BodyLen at 86 to 89;
            // Type fills the last 2 of the 92.
            in.get(sizeBytes, 0, 90);
            int body_length = bytesToInt(sizeBytes, 86); // 	BodyLen

            // reset buffer (position 0)
            in.reset();

            // A negative length would make the completeness check below always pass and move the
            // position backwards.
            if (body_length < 0) {
                throw new ProtocolDecoderException("Invalid BodyLen: " + body_length);
            }

            // Example: with BodyLen 100 and 150 bytes buffered, 58 is less than 100, so nothing is
            // consumed and the call returns false to wait for the rest.
            if ((in.remaining() - 92) >= body_length) { // Body剩余长度大于BodyLen内容

                // one message
                int start = in.position();
                // decodeBody reads from the frame start; the list it returns may be empty, and it
                // is still written to the next handler.
                List<AccMessage> messages = decodeBody(in, DEFAULT_DECODER,
                        DEFAULT_CHARSET_NAME);
                // A frame of another version, or one that fails to decode, still gives up all its
                // bytes, so the next frame starts where it should.
                in.position(start + 92 + body_length);

                // write result to next handler
                out.write(messages);
                // the length of data left over is greater than 0, throw hasMore true
                // to let MINA recycle this method.
                crashApplication.setAccHeartTime(System.currentTimeMillis());

                if (in.remaining() > 0) {
                    hasMore = true;
                }

            }
        }

        // Stays false when less than a full header or frame is buffered.
        return hasMore;
    }

    /**
     * Any failure is caught here, so the caller always gets a list, possibly empty or holding only
     * the messages built before the failure.
     */
    private List<AccMessage> decodeBody(IoBuffer in,
                                        CharsetDecoder charsetDecoder, String charsetName) throws IOException {

        List<AccMessage> messageList = new ArrayList<AccMessage>();

        // HeadLen is not checked; it is only copied into each message's headers.
        int head_len = in.getInt();
        byte[] version = new byte[4];
        in.get(version);

        try {

            // On a version mismatch the rest of the frame is not read here; doDecode skips it by
            // setting the position.
            if (Arrays.equals(version, VERSION)) {
                // ClientId and PackageId are fixed 36-byte fields, which matches the 36-character
                // padding AccResponseEncoder applies.
                String clientId = in.getString(36, charsetDecoder);
                String packageId = in.getString(36, charsetDecoder);
                short packageType = in.getShort();
                short protocol = in.getShort();
                String state = in.getString(2, charsetDecoder);
                int bodylen = in.getInt();
                short type = in.getShort();
                // The text is URL-decoded after charset decoding, so "a%20b+c" becomes "a b c".
                String body = URLDecoder.decode(in.getString(bodylen, charsetDecoder),charsetName);

                // An empty body yields no message.
                if (body.length() != 0) {
                    try {

                        if (protocol==1) {//单消息
                            AccMessage accMessage = new AccMessage();
                            Map<String, Object> headers = accMessage.getHeaders();

                            // These are the header keys AccResponseEncoder reads back; Version is
                            // kept as text such as "[1, 0, 0, 0]".
                            headers.put("HeadLen", String.valueOf(head_len));
                            headers.put("Version", Arrays.toString(version));
                            headers.put("ClientId", clientId);
                            headers.put("PackageId", packageId);
                            headers.put("PackageType", String.valueOf(packageType));
                            headers.put("Protocol", String.valueOf(protocol));
                            headers.put("State", state);
                            headers.put("BodyLen", String.valueOf(bodylen));
                            headers.put("Type", String.valueOf(type));
                            accMessage.setBody(body.trim());
                            Logger.d("53KFACSTRING"+body.trim());
                            messageList.add(accMessage);
                        } else if (protocol==2) {
                            JSONObject bodyJSON = null;
                            // For protocol 2 the body must be a JSON array. A body of two objects
                            // gives two messages, each carrying the same header values, including
                            // the BodyLen of the whole body.
                            JSONArray jsonArray = new JSONArray(body);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                bodyJSON = jsonArray.getJSONObject(i);
                                AccMessage accMessage = new AccMessage();
                                Map<String, Object> headers = accMessage.getHeaders();

                                headers.put("HeadLen", String.valueOf(head_len));
                                headers.put("Version", Arrays.toString(version));
                                headers.put("ClientId", clientId);
                                headers.put("PackageId", packageId);
                                headers.put("PackageType", String.valueOf(packageType));
                                headers.put("Protocol", String.valueOf(protocol));
                                headers.put("State", state);
                                headers.put("BodyLen", String.valueOf(bodylen));
                                headers.put("Type", String.valueOf(type));
                                accMessage.setBody(bodyJSON.toString().trim());
                                Logger.d("53KFACJSON"+bodyJSON.toString().trim());
                                messageList.add(accMessage);
                            }
                        }
                    } catch (JSONException e) {
                        // Messages already added for earlier array elements stay in the list.
                        e.printStackTrace();
                    }
                }

            }

        } catch (CharacterCodingException e) {
            e.printStackTrace();
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a protocol other than 1 or 2 the list is empty.
        return messageList;
    }

}
