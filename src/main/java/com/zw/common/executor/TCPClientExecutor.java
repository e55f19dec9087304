/*
 * Opens outbound TCP connections for forward links, all sharing one static Netty event loop group
 * of daemon threads. start only begins the connect and returns at once; the given initializer
 * builds each channel's pipeline, and a failed connect is only logged, so any reaction to a
 * successful link has to come from the initializer's handlers.
 */
package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP 客户端，所有链路共用一个守护线程的事件循环组
 */
public class TCPClientExecutor {
    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);
    /**
     * A thread count of 0 lets Netty choose its default size; being static, the group is shared by
     * every instance.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("tcp-client", true));

    @Setter
    private volatile boolean active;

    /**
     * 异步连接 ip:port，localAddress 为空时不绑定本地地址
     */
    public void start(String ip, int port, ChannelInitializer<SocketChannel> initializer, String localAddress) {
        Bootstrap bootstrap = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(initializer);
        // An empty localAddress connects from any local address; otherwise the socket binds to
        // that address with port 0, so the system picks the local port.
        InetSocketAddress remote = new InetSocketAddress(ip, port);
        (localAddress.isEmpty() ? bootstrap.connect(remote) : bootstrap.connect(remote, new InetSocketAddress(localAddress, 0)))
                .addListener(future -> {
                    // Only failures are reported; the listener does nothing on success.
                    if (!future.isSuccess()) {
                        log.error("连接{}:{}失败:{}", ip, port, future.cause().getMessage());
                    }
                });
    }
}
