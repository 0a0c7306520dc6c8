/*
 * Writes an AccMessage as the same 92-byte header plus body frame that AccRequestDecoder reads.
 * The body is URL-encoded, the header fields are parsed from the message's string headers, and
 * ClientId, PackageId and State are padded by Filestool.addStringLength to fixed widths. The app's
 * heartbeat time is refreshed after each write.
 */
package com.kf.visitors.service;

import android.content.Context;

import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.Filestool;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class AccResponseEncoder extends ProtocolEncoderAdapter {

    byte[] VERSION = { 1, 0, 0, 0 };
    private Context context;
    private CrashApplication crashApplication=CrashApplication.getApplicationInstance();
    //  发送Acc类型的报文
    @Override
    public void encode(IoSession session, Object obj,
                       ProtocolEncoderOutput out) throws Exception {
        // Auto-expand lets frames longer than 256 bytes grow the buffer.
        IoBuffer buffer = IoBuffer.allocate(256);
        buffer.setAutoExpand(true);
        // A CharsetEncoder keeps state while it works, so each call has its own.
        CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();

        AccMessage accMessage = (AccMessage) obj;

        // URL-encoding leaves only ASCII, so the character count written as BodyLen equals the
        // UTF-8 byte count; for example "é" becomes "%C3%A9", 6 characters and 6 bytes.
        String encodeStr=URLEncoder.encode(accMessage.getBody(),"utf-8");
        // A missing or non-numeric header makes valueOf throw, and no frame is written.
        buffer.putInt(Integer.valueOf(accMessage.getHeaders("HeadLen")));
        buffer.put(VERSION);
        buffer.putString(Filestool.addStringLength(accMessage.getHeaders("ClientId"), 36), encoder);//String保证36个字符
        buffer.putString(Filestool.addStringLength(accMessage.getHeaders("PackageId"), 36), encoder);//String保证36个字符
        buffer.putShort(Short.valueOf(accMessage.getHeaders("PackageType")));
        buffer.putShort(Short.valueOf(accMessage.getHeaders("Protocol")));
        buffer.putString(Filestool.addStringLength(accMessage.getHeaders("State"),2), encoder);//String保证2个字符
        buffer.putInt(encodeStr.length());
        buffer.putShort(Short.valueOf(accMessage.getHeaders("Type")));
        buffer.putString(encodeStr, encoder);

        // flip sets the limit to the bytes written and the position to zero, so only the frame is
        // sent.
        buffer.flip();
        out.write(buffer);
        crashApplication.setAccHeartTime(System.currentTimeMillis());
    }
}
