/*
 * Turns one checked T808 frame into a T808Message by parsing the 2013-layout head, asking the
 * subclass for a body decoder by message ID and attaching the decoded body. A null return drops
 * the frame, either because the head is invalid or because an exception was thrown while decoding.
 * Once a non-null buffer is passed in, it is released in the finally block on every path, so
 * callers must not touch it afterwards.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractT808MsgDecoder extends T808CheckDecoder {
    private Logger log = LoggerFactory.getLogger(AbstractT808MsgDecoder.class);

    @Override
    protected Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx) {
        if (in == null) {
            return null;
        }
        try {
            log.info("[{}]T808Decode:{} ", ctx.channel().remoteAddress().toString(), ConverUtil.getHexBuf(in));
            DeCodeHead head = new DeCodeHead(in, JttProtocolTypeEnum.BASE_2013);
            if (!head.isValidity()) {
                log.debug("[{}]T808Decode: 消息长度有误:{}", ctx.channel().remoteAddress().toString(), ConverUtil.getHexBuf(in));
                return null;
            }
            AbstractDeCodeBody body = null;
            Integer msgId = head.getMsgID();

            //只有未分包的消息才解析消息体
            if (head.getPackageSum() == 0) {
                body = getBodyById(msgId, in, head.getBodySize());
            }
            T808Message msg = new T808Message();
            msg.setMsgHead(head);

            if (body != null) {
                body.discardBuf(in);
                msg.setMsgBody(body.getBody());
            }
            return msg;
        } catch (Exception ex) {
            String exMsg = String.valueOf(ex.getMessage());
            // Errors whose message mentions the reader or writer index or a negative array size
            // are logged with the raw bytes but no stack trace; all other exceptions also log the
            // trace.
            if(exMsg.contains("readerIndex") || exMsg.contains("writerIndex") || exMsg.contains("NegativeArraySizeException") || ex instanceof  NegativeArraySizeException){
                log.error("[{}]接入非法消息:{};异常信息:{}", ctx.channel().remoteAddress().toString(), ConverUtil.getHexBytes(original), ex.getMessage());
            }else{
                log.error("[{}]接入非法消息:{};异常信息:{}", ctx.channel().remoteAddress().toString(), ConverUtil.getHexBytes(original), ex.getMessage(), ex);
            }
            return null;
        } finally {
            in.release();
        }
    }

    /**
     * 根据消息ID获取消息体
     */
    protected abstract AbstractDeCodeBody getBodyById(int msgId, ByteBuf buff, int readableBytes);
}
