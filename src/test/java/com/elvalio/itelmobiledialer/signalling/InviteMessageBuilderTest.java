package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.signalling.builder.InviteMessageBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteMessageBuilderTest {

    /**
     * Sets all four required fields plus the from tag. Each check below then breaks only one of
     * them.
     */
    private InviteMessageBuilder complete() {
        InviteMessageBuilder builder = new InviteMessageBuilder().setFromUser("alice").setToUser("bob")
                .setPassword("secret").setInviteCallId("call-1");
        builder.setFromTag("tag-1");
        return builder;
    }

    @Test
    public void buildsEveryLineThatIsSet() throws Exception {
        String message = complete().setPayloadType(99).setUserAgent("dialer").setInstantMessage("hello")
                .setRequestReceipt(true).setDelayBudget(40).build().toString();
        // Lines come in a fixed order, each as KEY=value with a newline. AC and AS appear even
        // though they are never set.
        assertEquals("INVFR=alice\nTO=bob\nP=secret\nCI=call-1\nFT=tag-1\nAC=18\nAS=0\nPT=99\nUA=dialer\n"
                + "IM=hello\nRR=1\nDB=40\n", message);
    }

    @Test
    public void eachRequiredFieldIsChecked() {
        // Empty and null both count as missing. The last builder has every field but the from tag,
        // so the tag is required too.
        InviteMessageBuilder[] missing = {
                complete().setFromUser(""), complete().setToUser(null), complete().setPassword(""),
                complete().setInviteCallId(null), new InviteMessageBuilder().setFromUser("a").setToUser("b")
                        .setPassword("c").setInviteCallId("d")};
        for (InviteMessageBuilder builder : missing) {
            try {
                builder.build();
                fail("built without a required field");
            } catch (InviteMessageBuilder.InvalidParameterException expected) {
            }
        }
    }
}
