/*
 * Writes outgoing T808 data into Netty's output buffer in one of three ways, chosen by the
 * object's type. Raw byte arrays go out unchanged. A ForwardMessage's body bytes go out either as
 * they are or, when its escape flag is set, through T808Encoder.getMsgBuf. Anything else is cast
 * to T808Message, its body is converted by the subclass per message ID and device type, and the
 * head and body are framed by T808Encoder. Bodies of 1012 bytes or more are split into numbered
 * packets written back to back into the same output buffer, and exceptions are logged and rethrown
 * to the pipeline.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractT808MsgEncoder extends MessageToByteEncoder<Object> {
    private Logger log = LoggerFactory.getLogger(AbstractT808MsgEncoder.class);
    @Override
    protected void encode(ChannelHandlerContext context, Object object, ByteBuf buf) throws Exception {
        try {
            if (object instanceof byte[]) {
                buf.writeBytes((byte[]) object);
                log.info("[{}]T808-Encoder:{}", context.channel().remoteAddress().toString(), CoderUtil.getHexBytes((byte[]) object));
                return;
            }
            if (object instanceof ForwardMessage) {
                ForwardMessage message = (ForwardMessage) object;

                // The hex of the unescaped body is computed first, so the log line still has a
                // value when no escaping is done.
                String hexBuf = ConverUtil.getHexBytes(message.getMsgBody());
                // 是否需要转义
                if (message.isEscapeFlag()) {
                    ByteBuf msgBuf = T808Encoder.getMsgBuf(message.getMsgBody());
                    hexBuf = ConverUtil.getHexBuf(msgBuf);
                    buf.writeBytes(msgBuf);
                    // The framed buffer is released after its bytes have been copied into the
                    // output buffer.
                    if (Objects.nonNull(msgBuf) && msgBuf.refCnt() > 0)
                        ReferenceCountUtil.release(msgBuf);
                } else {
                    buf.writeBytes(message.getMsgBody());
                }
                log.info("[{}]T808-forward-Encoder:{}", context.channel().remoteAddress().toString(), hexBuf);
                return;
            }

            // Any object that is not a byte[], a ForwardMessage or a T808Message fails this cast,
            // and the exception is logged and rethrown below.
            T808Message message = (T808Message) object;
            int msgId = message.getMsgHead().getMsgID();
            T808EnCodeBody enCodeBody = convertBodyById(message.getMsgBody(), msgId, message.getMsgHead().getDeviceType());
            writeOutMsg(enCodeBody, message.getMsgHead(), buf, context.channel());
        } catch (Exception ex) {
            log.error("T808Encoder异常:{}", ex.getMessage(), ex);
            throw ex;
        }
    }

    private void writeOutMsg(T808EnCodeBody enCodeBody, T808MsgHead msgHead, ByteBuf buf, Channel channel) {
        // Sequence numbers restart from 1 on every call, so the packets of a split message get 1,
        // 2, 3 and so on, whatever sequence number the head carried before.
        Integer msgSn = 1;
        // When the subclass returns no body, the frame is built from the head alone, and the
        // head's body size is left as it was.
        if (Objects.isNull(enCodeBody)) {
            ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), null);
            String logStr = ConverUtil.getHexBuf(msgBuf);
            buf.writeBytes(msgBuf);
            log.info("[{}]T808Encode: {}",channel.remoteAddress().toString(), logStr);
            msgBuf.release();
            return;
        }
        ByteBuf body = enCodeBody.getBuf();
        // The test uses the raw body length, so a body of exactly 1012 bytes takes the split
        // branch and goes out as one packet with package sum 1 and number 1.
        if (body.readableBytes() < 1012) {//消息不需要分包时
            msgHead.setBodySize(body.readableBytes());
            ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), body);
            String logStr = ConverUtil.getHexBuf(msgBuf);
            buf.writeBytes(msgBuf);
            msgBuf.release();
            log.info("[{}]T808Encode: {}",channel.remoteAddress().toString(), logStr);
            return;
        } else {//消息需要分包发送
            //分包的条数
            int sum = body.readableBytes() / 1012 + (body.readableBytes() % 1012 == 0 ? 0 : 1);
            byte[] bytes = null;
            for (int i = 0; i < sum; i++) {
                if (i != sum - 1) {
                    bytes = new byte[1012];
                } else {
                    // The last packet takes whatever is left, because each earlier read moved the
                    // reader index forward by 1012.
                    bytes = new byte[body.readableBytes()];
                }
                body.readBytes(bytes);
                // The same head object is mutated for each packet, so after the loop it holds the
                // last packet's sequence number, package number and size.
                msgHead.setMsgSN(msgSn + i);
                msgHead.setBodySize(bytes.length);
                msgHead.setPackageNO(i + 1);
                msgHead.setPackageSum(sum);
                ByteBuf enBody = Unpooled.buffer(bytes.length);
                enBody.writeBytes(bytes);
                ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), enBody);
                String logStr = ConverUtil.getHexBuf(msgBuf);
                buf.writeBytes(msgBuf);
                msgBuf.release();
                log.info("[{}]T808Encode: {}",channel.remoteAddress().toString(), logStr);
            }
            ReferenceCountUtil.release(bytes);
        }
    }

    /**
     * 按照消息ID，获取消息体
     */
    protected abstract T808EnCodeBody convertBodyById(Object messageBody, Integer msgId, String deviceType);
}
