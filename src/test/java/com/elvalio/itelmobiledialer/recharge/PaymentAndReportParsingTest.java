package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.elvalio.itelmobiledialer.recharge.authorizeNet.PacketCodec;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.PaymentSocketClient;
import com.elvalio.itelmobiledialer.recharge.report.ReportItem;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaymentAndReportParsingTest {

    @Test
    public void paymentPacketsWithLengthsPastTheDataAreRefused() {
        // handlePacket is called directly, so no streams are given.
        PaymentSocketClient client = new PaymentSocketClient(null, null);
        byte[] packet = new byte[16];
        PacketCodec.writeHeader(packet, 0x20B);
        // Byte 3 is set to 40, well past the end of a 16-byte packet. handlePacket must throw
        // rather than read beyond it.
        packet[3] = 40;
        expectRefused(client, packet);

        packet = new byte[16];
        PacketCodec.writeHeader(packet, 0x20B);
        PacketCodec.writeCodedString(0x317, "1", packet);
        // Byte 7 lies inside the coded string just written. Setting it to 9 makes the stated
        // length reach past the written data.
        packet[7] = 9;
        expectRefused(client, packet);
    }

    @Test
    public void twoRepliesInOneReadAreBothHandled() throws Exception {
        byte[] replies = new byte[64];
        PacketCodec.writeHeader(replies, 0x20A);
        PacketCodec.writeCodedString(0x608, "n1", replies);
        // writeCodedString returns the end offset, so first is the byte count of the whole first
        // reply.
        int first = PacketCodec.writeCodedString(0x321, "T1", replies);
        byte[] status = new byte[32];
        PacketCodec.writeHeader(status, 0x20B);
        int second = PacketCodec.writeCodedString(0x317, "1", status);
        // The status packet is placed right after the first reply, so a single read delivers both
        // and the client must split them.
        System.arraycopy(status, 0, replies, first, second);
        PaymentSocketClient client = new PaymentSocketClient(new DataInputStream(
                new ByteArrayInputStream(replies, 0, first + second)), new DataOutputStream(new ByteArrayOutputStream()));
        client.setCredentials("alice", "alice-pass");
        client.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        Thread reader = new Thread(client);
        reader.start();
        // The reader should end by itself once both replies are handled. If it is still alive
        // after 3 s, the second one was missed.
        reader.join(3000);
        client.close();
        assertFalse("the status reply was not read", reader.isAlive());
        // The toast is posted to the main looper, so run it before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Congrats Pay With Card is Successfull!", ShadowToast.getTextOfLatestToast());
    }

    private void expectRefused(PaymentSocketClient client, byte[] packet) {
        try {
            client.handlePacket(packet);
            fail("malformed packet accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void reportListNeedsStatusZeroAndComesNewestFirst() {
        ArrayList<ReportItem> items = new ArrayList<>();
        // The first element carries the status. Any statusCode other than 0 makes the parse fail.
        assertFalse(ReportItem.parseReportList(0, "[{\"statusCode\":3}]", items));
        assertTrue(ReportItem.parseReportList(0, "[{\"statusCode\":0},"
                + "{\"time\":1000,\"description\":\"a\",\"amount\":5,\"gatewayType\":\"card\"},"
                + "{\"time\":3000,\"description\":\"b\",\"amount\":20.5,\"gatewayType\":\"pin\"},"
                + "{\"time\":2000,\"description\":\"c\",\"amount\":10,\"gatewayType\":\"card\"}]", items));
        // The status element is not an item. Items are sorted by time, newest first, whatever
        // their input order.
        assertEquals(3, items.size());
        assertEquals("3000", items.get(0).getTimestamp());
        // The amount keeps its text form, so 20.5 stays "20.5".
        assertEquals("20.5", items.get(0).getAmount());
        assertEquals("pin", items.get(0).getGatewayType());
        assertEquals("2000", items.get(1).getTimestamp());
        assertEquals("1000", items.get(2).getTimestamp());
    }
}
