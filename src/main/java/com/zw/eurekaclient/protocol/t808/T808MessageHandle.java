/*
 * Inbound Netty handler for one forwarding link, identified by a third-party ID. Activation
 * records the link in SystemCache as status 2 with its channel, and deactivation records status 0
 * with no channel. Every decoded message is passed to the shared T808ForwardedHandler, and a
 * read-idle timeout closes the channel. Errors are reported through ConstantUtil and also close
 * the channel, which in turn leads to the inactive status update.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理转发链路上收到的消息。
 */
public class T808MessageHandle extends ChannelInboundHandlerAdapter {
    private static Logger logger = LoggerFactory.getLogger(T808MessageHandle.class);
    private T808ForwardedHandler handler;
    private SystemCache systemCache;
    private String thirdId;

    public T808MessageHandle(String thirdId, SystemCache systemCache, T808ForwardedHandler handler) {
        this.thirdId = thirdId;
        this.handler = handler;
        this.systemCache = systemCache;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The event is propagated first, so later handlers see the activation before the cache
        // marks the link as status 2.
        ctx.fireChannelActive();
        systemCache.updateLinkStatus(thirdId, 2, ctx.channel());// 更新链路状态
    }

    /**
     * 收到消息时候的业务处理
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast assumes the decoder puts only T808Message objects on the pipeline; any other
        // non-null type throws and reaches exceptionCaught.
        T808Message message = (T808Message) msg;

        handler.handle(ctx, message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
        ConstantUtil.linkErrorColse("T808转发", context.channel().toString(), cause);
        context.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        ctx.fireChannelInactive();
        // The cache keeps no channel reference for a link at status 0, so nothing can be written
        // through it until the next activation.
        systemCache.updateLinkStatus(thirdId, 0, null);// 更新链路状态
        logger.info("链路断开:{}", ctx.channel().remoteAddress());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only reader idle closes the channel, which then runs channelInactive. Other events are
        // not passed on.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE) {
                ctx.channel().close();
                logger.debug(ctx.channel().remoteAddress() + "---No data was received for a while ,read time out... ...");
            }
        }
    }
}
