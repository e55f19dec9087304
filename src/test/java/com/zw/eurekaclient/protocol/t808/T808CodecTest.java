/*
 * Exercises the forward-link encoder and decoder through Netty EmbeddedChannels with no network:
 * encode returns the hex of the outbound buffer, and decode feeds hex in and leaves decoded
 * messages to read. The cases cover escaping and the check code, splitting of long bodies,
 * dropping of bad frames and framing of forward messages.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.ClientGeAck;
import com.zw.common.domain.t808.body.Register;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class T808CodecTest {

    private static String encode(Object message) {
        EmbeddedChannel channel = new EmbeddedChannel(new T808Encoder());
        channel.writeOutbound(message);
        // Only the first outbound object is read; the split-body case depends on this one buffer
        // holding both packages.
        ByteBuf out = channel.readOutbound();
        return ByteBufUtil.hexDump(out);
    }

    private static EmbeddedChannel decode(String hex) {
        EmbeddedChannel channel = new EmbeddedChannel(new T808Decoder());
        channel.writeInbound(Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(hex)));
        return channel;
    }

    private static T808Message message(int msgId, int msgSN, Object body) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgId);
        // An 11-digit mobile; the head encoder pads it to 013800000001, which is what decoding
        // gives back.
        head.setMobile("13800000001");
        head.setMsgSN(msgSN);
        T808Message message = new T808Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }

    @Test
    public void headCheckCodeAndEscapingRoundTrip() {
        Auth auth = new Auth();
        auth.setAuthCode("a~}");
        String frame = encode(message(0x0102, 0x7e7d, auth));
        // Serial 0x7e7d and body a~} (61 7e 7d) escape each 7e to 7d 02 and each 7d to 7d 01; body
        // size stays 3 and the check code 59 needs no escaping.
        assertEquals("7e010200030138000000017d027d01617d027d01597e", frame);

        T808Message decoded = decode(frame).readInbound();
        T808MsgHead head = decoded.getMsgHead();
        assertEquals(0x0102, head.getMsgID());
        assertEquals("013800000001", head.getMobile());
        assertEquals(0x7e7d, head.getMsgSN());
        assertEquals(3, head.getBodySize());
        assertEquals(0, head.getPackageSum());
    }

    @Test
    public void bodiesOf1012BytesOrMoreAreSplitIntoNumberedPackages() {
        // The body is 2+2+5+20+7+1+1000 = 1037 bytes, expected to arrive as packages of 1012 and
        // 25.
        Register register = new Register();
        register.setVenderName("70111");
        register.setDeviceType("ZW-T1");
        register.setDeviceImei("1234567");
        register.setPlateLicense(StringUtils.repeat('A', 1000));
        EmbeddedChannel decoder = decode(encode(message(0x0100, 9, register)));

        T808MsgHead first = ((T808Message) decoder.readInbound()).getMsgHead();
        T808MsgHead second = ((T808Message) decoder.readInbound()).getMsgHead();
        assertNull(decoder.readInbound());
        assertEquals(1012, first.getBodySize());
        assertEquals(25, second.getBodySize());
        assertEquals(2, first.getPackageSum());
        assertEquals(2, second.getPackageSum());
        assertEquals(1, first.getPackageNO());
        assertEquals(2, second.getPackageNO());
        // The second package is expected to carry serial 2, not the 9 given to the message.
        assertEquals(2, second.getMsgSN());
    }

    @Test
    public void framesWithWrongCheckCodeOrLengthAreDropped() {
        // The XOR of the 0x8001 content is bc, so the first frame (bd) fails the check; the second
        // has a matching check code bf but declares 6 body bytes for 5; only the third decodes,
        // and the channel stays open.
        EmbeddedChannel channel = decode("7e8001000501380000000100020001020001bd7e"
                + "7e8001000601380000000100020001020001bf7e"
                + "7e8001000501380000000100020001020001bc7e");
        T808Message message = channel.readInbound();
        assertNull(channel.readInbound());
        assertTrue(channel.isOpen());
        ClientGeAck ack = (ClientGeAck) message.getMsgBody();
        // Body 0002 0200 01: the answered serial is skipped, leaving ackID 0x0200 and result 1.
        assertEquals(0x0200, ack.getAckID());
        assertEquals(1, ack.getResult());
    }

    @Test
    public void forwardMessagesAreFramedOnlyWithTheEscapeFlag() {
        byte[] headAndBody = ByteBufUtil.decodeHexDump("020000010138000000010001" + "7e");
        // Without the flag the bytes go out unchanged, trailing 7e included; with it they are
        // framed, the 7e escaped to 7d 02 and check code 44 appended.
        assertEquals("0200000101380000000100017e", encode(new ForwardMessage(false, headAndBody)));
        assertEquals("7e0200000101380000000100017d02447e", encode(new ForwardMessage(true, headAndBody)));
    }
}
