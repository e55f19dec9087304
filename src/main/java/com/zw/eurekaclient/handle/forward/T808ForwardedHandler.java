/*
 * Reacts to a platform's replies on a forwarding link by writing follow-up terminal messages back
 * on the same channel. A register reply with a zero result becomes an authentication request that
 * carries the returned auth code. A general reply with result 1 to an authentication (0x0102) or
 * location report (0x0200) triggers a fresh registration built from the Register cached under the
 * head's mobile number. Outgoing messages reuse and mutate the received head object rather than
 * building a new one.
 */
package com.zw.eurekaclient.handle.forward;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.ClientGeAck;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.domain.t808.body.RegisterAck;
import com.zw.eurekaclient.component.SystemCache;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T808ForwardedHandler {
    private static Logger logger = LoggerFactory.getLogger(T808ForwardedHandler.class);
    @Autowired
    private SystemCache systemCache;

    public void handle(ChannelHandlerContext ctx, T808Message message) throws Exception {
        T808MsgHead head = message.getMsgHead();
        Integer msgId = head.getMsgID();
        // Message IDs other than 0x8100 and 0x8001 fall through the switch with no reply sent.
        switch (msgId) {
            case 0x8100://终端注册应答
                auth(message, ctx.channel());
                break;
            case 0x8001://平台通用应答
                refreshRegister(message, ctx.channel());
                break;
        }
    }

    /**
     * The received message object itself is rewritten and sent, so only its ID and body change
     * while the rest of the head stays as received.
     */
    private void auth(T808Message message, Channel channel) {
        RegisterAck ack = (RegisterAck) message.getMsgBody();
        T808MsgHead head = message.getMsgHead();
        // Only a register result of 0 continues; any non-zero result ends here with nothing sent.
        if (ack.getRegRet() != 0) {//终端注册成功
            return;
        }
        head.setMsgID(0x0102);// 终端鉴权
        Auth auth = new Auth();
        auth.setAuthCode(ack.getAuthCode());
        message.setMsgBody(auth);
        channel.writeAndFlush(message);
    }

    private void refreshRegister(T808Message message, Channel channel) {
        T808MsgHead head = message.getMsgHead();
        ClientGeAck ack = (ClientGeAck) message.getMsgBody();
        // Only a result of exactly 1 continues, and both listed ack IDs then take the same
        // re-register path.
        if (ack.getResult() != 1) {//成功、确认
            return;
        }
        switch (ack.getAckID()) {
            case 0x0102://鉴权消息
                reRegister(head, channel);
                break;
            case 0x0200://位置信息汇报
                reRegister(head, channel);
                break;
        }
    }

    private void reRegister(T808MsgHead head, Channel channel) {
        Register register = systemCache.getRegister(head.getMobile());
        // Without a usable cached Register nothing is sent, so no new registration goes out for
        // that mobile until the cache holds a valid entry.
        if (Objects.isNull(register) || !register.isValid()) {
            logger.debug("手机号:{}未获取到监控对象缓存信息", head.getMobile());
            return;
        }
        head.setMsgID(0x0100);// 终端注册
        T808Message message = new T808Message();
        message.setMsgHead(head);
        message.setMsgBody(register);
        channel.writeAndFlush(message);
    }
}
