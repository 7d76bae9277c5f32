/*
 * Collects invite fields through chainable setters and serialises them in build as
 * newline-terminated KEY=value lines appended to a ByteArray. Five text fields are mandatory and
 * checked in a fixed order, so the exception names the first missing one. Account code and audio
 * status are always written. Every other field appears only when set to a non-empty string, a
 * positive number or true. Callers set fields first and then call build, which only reads fields
 * and can be repeated.
 */
package com.elvalio.itelmobiledialer.signalling.builder;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.util.ByteArray;

public class InviteMessageBuilder {

    private String fromUser = null;
    private String toUser = null;
    private String inviteCallId = null;
    private String fromTag = null;
    private String password = null;
    /**
     * Defaults to 18 and, like audioStatus, is written even when never set.
     */
    private int accountCode = 18;
    private int audioStatus = 0;
    private String locationInfo = null;
    private int localPort = 0;
    private int payloadType = 0;
    private String userAgent = null;
    private String instantMessage = null;
    private boolean reliableProvisional = false;
    private boolean requestReceipt = false;
    private boolean recordDialog = false;
    private boolean requestExtra = false;
    private boolean receiveOnly = false;
    private boolean requireFeature = false;
    private boolean requireSecure = false;
    private int delayBudget = 0;
    private int responseHeadroom = 0;
    private String routeTag = null;

    /**
     * Non-static inner class, so it can only be created with a builder instance, as build does;
     * its message is prefixed with "InvalidParameterException: ".
     */
    public class InvalidParameterException extends Exception {
        public InvalidParameterException(String msg) {
            super("InvalidParameterException: " + msg);
        }
    }

    /**
     * With only the required fields set, the output is INVFR=, TO=, P=, CI= and FT= lines, then
     * AC=18 and AS=0, each ending in a newline.
     */
    public ByteArray build() throws InvalidParameterException {
        ByteArray msg = new ByteArray(2000);
        //* From User (required)
        //* To User (required)
        //* Password (required)
        //* Call-id (required)
        //* From Tag (required)
        //* Account Code
        //* Audio Status
        //* Location Info (optional)
        //* Local Port (optional)
        //* Payload Type (optional)
        //* User Agent (optional)
        //* Instant Message (optional)
        //* Reliable Provisional (optional)
        //* Request Receipt (optional)
        //* Record Dialog (optional)
        //* Request Extra (optional)
        //* Receive Only (optional)
        //* Require Secure (optional)
        //* Require Feature (optional)
        //* Delay Budget (optional)
        //* Response Headroom (optional)
        //* Route Tag (optional)
        if (TextUtils.isEmpty(fromUser))
            throw new InvalidParameterException("From User not set in Invite message");
        // Checks happen just before each append, so a missing field throws after earlier lines are
        // already in msg; that local buffer is then discarded.
        msg.append("INVFR=").append(fromUser).append("\n");

        if (TextUtils.isEmpty(this.toUser))
            throw new InvalidParameterException("To User not set in Invite message");
        msg.append("TO=").append(toUser).append("\n");

        if (TextUtils.isEmpty(password))
            throw new InvalidParameterException("Password not set in Invite message");
        msg.append("P=").append(password).append("\n");

        if(TextUtils.isEmpty(inviteCallId))
            throw new InvalidParameterException("inviteCallID not set in Invite message");
        msg.append("CI=").append(inviteCallId).append("\n");

        if (TextUtils.isEmpty(fromTag))
            throw new InvalidParameterException("From Tag not set in Invite message");
        msg.append("FT=").append(fromTag).append("\n");

        // Written unconditionally, so a zero or negative value still appears, unlike the optional
        // counters below.
        msg.append("AC=").append(accountCode).append("\n");
        msg.append("AS=").append(audioStatus).append("\n");

        if(!TextUtils.isEmpty(this.locationInfo))
            msg.append("LI=").append(locationInfo).append("\n");

        // Numeric options use > 0, so zero or negative values are omitted; setting payloadType to
        // 0 removes PT.
        if(this.localPort > 0)
            msg.append("LP=").append(localPort).append("\n");

        if(this.payloadType > 0)
            msg.append("PT=").append(payloadType).append("\n");

        if(!TextUtils.isEmpty(this.userAgent))
            msg.append("UA=").append(userAgent).append("\n");

        if(!TextUtils.isEmpty(instantMessage))
            msg.append("IM=").append(instantMessage).append("\n");

        // Flags emit a fixed value of 1 and are never written as 0; false means the key is absent.
        if(reliableProvisional)
            msg.append("RP=1\n");

        if(requestReceipt)
            msg.append("RR=1\n");

        if(recordDialog)
            msg.append("RD=1\n");

        if(requestExtra)
            msg.append("RX=1\n");

        if(receiveOnly)
            msg.append("RO=1\n");

        // DB and RH come after RO, and RS and RF come after them, so line order differs from field
        // order.
        if(delayBudget > 0)
            msg.append("DB=").append(delayBudget).append("\n");

        if(responseHeadroom > 0)
            msg.append("RH=").append(responseHeadroom).append("\n");

        if(requireSecure)
            msg.append("RS=1\n");

        if(requireFeature)
            msg.append("RF=1\n");

        // Route tag is the last line, and the buffer always ends with a newline.
        if(!TextUtils.isEmpty(routeTag))
            msg.append("RT=").append(routeTag).append("\n");

        return msg;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit in a call chain and must be a
     * separate statement.
     */
    public void setFromTag(String ft){
        this.fromTag = ft;
    }

    /**
     * Setters only store values; validation happens later in build, so null or empty strings are
     * accepted here.
     */
    public InviteMessageBuilder setFromUser(String frm) {
        this.fromUser = frm;
        return this;
    }

    public InviteMessageBuilder setToUser(String to) {
        this.toUser = to;
        return this;
    }

    public InviteMessageBuilder setInviteCallId(String ci) {
        this.inviteCallId = ci;
        return this;
    }

    public InviteMessageBuilder setPassword(String pas) {
        this.password = pas;
        return this;
    }

    /**
     * Any int is accepted and written as given.
     */
    public InviteMessageBuilder setAccountCode(int ac) {
        this.accountCode = ac;
        return this;
    }

    public InviteMessageBuilder setAudioStatus(int as) {
        this.audioStatus = as;
        return this;
    }

    public InviteMessageBuilder setPayloadType(int pt) {
        this.payloadType = pt;
        return this;
    }

    public InviteMessageBuilder setUserAgent(String ua) {
        this.userAgent = ua;
        return this;
    }

    public InviteMessageBuilder setInstantMessage(String im) {
        this.instantMessage = im;
        return this;
    }

    public InviteMessageBuilder setReliableProvisional(boolean rp) {
        this.reliableProvisional = rp;
        return this;
    }

    public InviteMessageBuilder setRequestReceipt(boolean rr) {
        this.requestReceipt = rr;
        return this;
    }

    public InviteMessageBuilder setRecordDialog(boolean rd) {
        this.recordDialog = rd;
        return this;
    }

    public InviteMessageBuilder setRequestExtra(boolean rx) {
        this.requestExtra = rx;
        return this;
    }

    public InviteMessageBuilder setReceiveOnly(boolean ro) {
        this.receiveOnly = ro;
        return this;
    }

    public InviteMessageBuilder setRequireSecure(boolean rs) {
        this.requireSecure = rs;
        return this;
    }

    public InviteMessageBuilder setDelayBudget(int db) {
        this.delayBudget = db;
        return this;
    }

    public InviteMessageBuilder setResponseHeadroom(int rh) {
        this.responseHeadroom = rh;
        return this;
    }


}
