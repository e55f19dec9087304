/*
 * Tests the forwarding path against a real ServerSocket that plays the third platform, with Eureka
 * off and a fresh Kafka topic. Most tests register a platform in SystemCache that points at the
 * socket and wait for the application to connect and report link status 2. They then either
 * forward a frame through a worker and the queue, or write answers on the socket and read what
 * comes back. Redis db 10 supplies monitor data, and the captured output is searched for status
 * lines.
 */
package com.zw.eurekaclient.component;

import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.original.Original;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.work.T808ForwardWorker;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.test.context.junit4.SpringRunner;
import redis.clients.jedis.Jedis;

import static com.zw.eurekaclient.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The test plays the third platform on a loopback socket. Redis (db 10) comes from stubs/start.sh.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"eureka.client.enabled=false", "kafka.topic808=test-${random.uuid}"})
public class SystemCacheTest {
    // The escaped, framed form of head bytes 020000010138000000010001 followed by 7e, matching the
    // escape-flag case in T808CodecTest.
    private static final byte[] FRAME = ByteBufUtil.decodeHexDump("7e0200000101380000000100017d02447e");
    @Rule
    public OutputCapture output = new OutputCapture();
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private ForwardCache forwardCache;
    @Autowired
    private T808ForwardQueue queue;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    private ServerSocket platform;

    @Before
    public void openPlatform() throws IOException {
        // Port 0 picks a free port on loopback, and the 20 s accept timeout makes a connection
        // that never comes fail the test instead of hanging it.
        platform = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        platform.setSoTimeout(20000);
    }

    @After
    public void closePlatform() throws IOException {
        platform.close();
    }

    private ThirdPlatForm third(String id) {
        ThirdPlatForm third = new ThirdPlatForm();
        third.setId(id);
        third.setPlatformIp("127.0.0.1");
        third.setPlatformPort(platform.getLocalPort());
        return third;
    }

    // Waits for the application to connect to the platform socket, then for the cache to report
    // link status 2, meaning the link is established.
    private Socket accept(ThirdPlatForm third) throws Exception {
        Socket link = platform.accept();
        link.setSoTimeout(10000);
        await("link status 2", 10, () -> systemCache.getPlatformInfo(third.toString()).getLinkStatus() == 2);
        return link;
    }

    // Starts a worker under a unique thread name registered with ForwardCache, then queues a
    // message carrying FRAME for the platform; the mobile set here shows up in the status lines.
    private void forward(ThirdPlatForm third) {
        String worker = "test-" + UUID.randomUUID();
        forwardCache.addTask(worker);
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(worker, new T808ForwardWorker(queue, systemCache, worker));
        T808Message message = new T808Message();
        message.setDesc(new T808Message.Desc());
        message.getDesc().setMonitorId("m-" + third.getId());
        message.getDesc().setMobile("013800000001");
        message.setOriginal(new Original());
        message.getOriginal().setThird(third);
        message.getOriginal().setOriginal(FRAME);
        queue.sendMsg(message);
    }

    @Test
    public void forwardsTheOriginalBytesAndReconnectsADroppedLink() throws Exception {
        ThirdPlatForm third = third("fwd");
        systemCache.putPlatformInfo(third);
        Socket link = accept(third);
        forward(third);
        byte[] received = new byte[FRAME.length];
        // readFully blocks until exactly FRAME.length bytes arrive, or the 10 s socket timeout
        // fails the test.
        new DataInputStream(link.getInputStream()).readFully(received);
        assertArrayEquals(FRAME, received);
        await("the success record", 5, () -> output.toString().contains("F3_FORWARD_SUCCESS"));
        String log = output.toString();
        // The first status line for fwd and this mobile must come before the F3_SENT entry, and
        // F3_SENT before F3_FORWARD_SUCCESS.
        assertTrue(log.indexOf("T808|fwd|013800000001|") < log.indexOf("F3_SENT"));
        assertTrue(log.indexOf("F3_SENT") < log.indexOf("F3_FORWARD_SUCCESS"));

        // Closing the platform side should drop the link status below 2 and make the application
        // connect again, which the final accept waits for.
        link.close();
        await("the link down", 5, () -> systemCache.getPlatformInfo(third.toString()).getLinkStatus() != 2);
        accept(third).close();
    }

    @Test
    public void aMessageToAnUnlinkedPlatformIsTriedFourTimesThenDropped() throws Exception {
        ThirdPlatForm third = third("none");
        // No platform info is put in the cache first, so there is no link for this platform.
        forward(third);
        await("four failures", 10, () -> ForwardCache.SEND_MESSAGE_FAIL_COUNT.getOrDefault(third.toString(), 0) == 4);
        // The extra half second shows no fifth attempt follows the fourth, and nothing is left in
        // the failed-message store.
        Thread.sleep(500);
        assertEquals(4, ForwardCache.SEND_MESSAGE_FAIL_COUNT.get(third.toString()).intValue());
        assertTrue(T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.isEmpty());
    }

    @Test
    public void failCountsPauseAPlatformOneThenTenMinutes() {
        for (int i = 0; i < 101; i++) {
            ForwardCache.addFailCount("pause");
        }
        // 101 failures pass the first threshold: a one-minute pause applies but not yet the
        // ten-minute one.
        assertTrue(ForwardCache.checkDiscardOne("pause"));
        assertFalse(ForwardCache.checkDiscard("pause"));
        for (int i = 0; i < 100; i++) {
            ForwardCache.addFailCount("pause");
        }
        // After 201 failures the ten-minute pause applies; cleanFailCount then clears both.
        assertTrue(ForwardCache.checkDiscard("pause"));
        ForwardCache.cleanFailCount("pause");
        assertFalse(ForwardCache.checkDiscard("pause") || ForwardCache.checkDiscardOne("pause"));
    }

    @Test
    public void answersRegistrationAndGeneralAnswersOnTheLink() throws Exception {
        // The hash supplies the plate name and the province and city IDs expected in the
        // registration frame.
        Map<String, String> monitor = new HashMap<>();
        monitor.put("name", "粤A12345");
        monitor.put("provinceId", "44");
        monitor.put("cityId", "300");
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.select(10);
            jedis.hmset(String.format(RedisKeyVariable.MONITOR_INFO_UUID, "ans-monitor"), monitor);
        }
        // 013800000002 maps to a monitor with a hash in Redis; 013800000003 maps to one without.
        systemCache.putMonitorId("013800000002", "ans-monitor");
        systemCache.putMonitorId("013800000003", "monitor-without-hash");
        ThirdPlatForm third = third("ans");
        systemCache.putPlatformInfo(third);
        Socket link = accept(third);
        // The first frame written below carries check code bd, while the XOR of its content with
        // mobile 013800000003 is be.
        OutputStream out = link.getOutputStream();

        // a wrong check code, then a monitor without a hash: neither is answered
        out.write(ByteBufUtil.decodeHexDump("7e8001000501380000000300020001020001bd7e"));
        out.write(frame(0x8001, "013800000003", "0001020001"));
        // A registration answer with serial 0001, result 00 and six auth-code bytes; the reply
        // expected is an 0x0102 frame of body size 6 repeating those bytes.
        out.write(frame(0x8100, "013800000002", "000100" + "636f64652d31"));
        // The four dots after the mobile match the serial number; the two before the closing flag
        // match the check code.
        assertTrue(readFrame(link).matches("7e01020006013800000002....636f64652d31..7e"));

        // A general answer for ackID 0x0200 should bring an 0x0100 frame: body size 0x2d = 45 from
        // province 0x002c = 44, city 0x012c = 300, 32 zero bytes filling vendor, type and IMEI,
        // plate color 00, and the 8 GBK bytes of the monitor name.
        out.write(frame(0x8001, "013800000002", "0002020001"));
        assertTrue(readFrame(link).matches("7e0100002d013800000002....002c012c0{64}00d4c1413132333435..7e"));
    }

    // Builds an unsplit frame with serial 0 through the common encoder, so check code and escaping
    // follow the same rules the application decodes by.
    private static byte[] frame(int msgId, String mobile, String bodyHex) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgId);
        head.setMobile(mobile);
        byte[] body = ByteBufUtil.decodeHexDump(bodyHex);
        head.setBodySize(body.length);
        return ByteBufUtil.getBytes(T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(head), Unpooled.wrappedBuffer(body)));
    }

    // Reads the opening flag, then every byte up to and including the closing flag, and returns
    // the frame as hex; the first byte read has to be a flag.
    private static String readFrame(Socket link) throws IOException {
        InputStream in = link.getInputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(in.read());
        for (int b = in.read(); b != 0x7e; b = in.read()) {
            frame.write(b);
        }
        frame.write(0x7e);
        return ByteBufUtil.hexDump(frame.toByteArray());
    }
}
