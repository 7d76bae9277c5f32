package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.recharge.authorizeNet.PacketCodec;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.PaymentSocketClient;
import com.elvalio.itelmobiledialer.recharge.report.ReportItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaymentAndReportParsingTest {

    @Test
    public void paymentPacketsWithLengthsPastTheDataAreRefused() {
        PaymentSocketClient client = new PaymentSocketClient(null, null);
        byte[] packet = new byte[16];
        PacketCodec.writeHeader(packet, 0x20B);
        packet[3] = 40;
        expectRefused(client, packet);

        packet = new byte[16];
        PacketCodec.writeHeader(packet, 0x20B);
        PacketCodec.writeCodedString(0x317, "1", packet);
        packet[7] = 9;
        expectRefused(client, packet);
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
        assertFalse(ReportItem.parseReportList(0, "[{\"statusCode\":3}]", items));
        assertTrue(ReportItem.parseReportList(0, "[{\"statusCode\":0},"
                + "{\"time\":1000,\"description\":\"a\",\"amount\":5,\"gatewayType\":\"card\"},"
                + "{\"time\":3000,\"description\":\"b\",\"amount\":20.5,\"gatewayType\":\"pin\"},"
                + "{\"time\":2000,\"description\":\"c\",\"amount\":10,\"gatewayType\":\"card\"}]", items));
        assertEquals(3, items.size());
        assertEquals("3000", items.get(0).getTimestamp());
        assertEquals("20.5", items.get(0).getAmount());
        assertEquals("pin", items.get(0).getGatewayType());
        assertEquals("2000", items.get(1).getTimestamp());
        assertEquals("1000", items.get(2).getTimestamp());
    }
}
