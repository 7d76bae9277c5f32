/*
 * Runs the client side of a tagged binary payment exchange on a background thread, after the
 * caller has sent the first request. run polls the input stream, reads each packet whole into
 * readBuffer and passes it to handlePacket. handlePacket stores the known tag values and picks the
 * next request from the command: a nonce reply triggers the card or profile payment, a 0x20A reply
 * triggers a status query, and a status reply either broadcasts success or failure on
 * "credit_card_intent_filter" or asks again. Credentials, context and payment parameters must be
 * set before the thread starts. Each request carries the login and an Md5Hash.md5Hex value over
 * login, secret and the current nonce.
 */
package com.elvalio.itelmobiledialer.recharge.authorizeNet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PaymentSocketClient implements Runnable {

    /**
     * Read by the loop in run and cleared by close; volatile makes the change visible to the loop
     * even when close runs on another thread.
     */
    private volatile boolean running = true;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Each buffer is 1024 bytes. A header that gives a larger length makes readFully throw, which
     * run treats as a failure.
     */
    byte readBuffer[] = null;
    byte writeBuffer[] = null;
    private String serverHost = null;
    /**
     * statusId starts at "0", so a status reply without tag 0x317 counts as a failure. nonce is
     * replaced by every reply that carries one.
     */
    String nonce = null, statusId = "0", transactionId = null, statusResponse = null;
    String responseDescription = "";
    String login = null, secret = null;
    /**
     * Static, so values set through one instance are seen by every instance until they are set
     * again.
     */
    private static String amount, cvv, cardNumber, expiry;
    private static String firstName, lastName, street, city, state, zip, country, email;
    private static String customerProfileId;
    private static String paymentProfileId;
    /**
     * Picks which request follows the nonce reply; whichever of setPaymentParameters or
     * setProfileParameters was called last decides.
     */
    private boolean payWithCard = false;
    /**
     * Must be an Activity: the toast paths cast it in order to run on the UI thread, and
     * broadcasts pass it to LocalBroadcastManager.
     */
    Context context = null;

    /**
     * Instantiates the PaymentSocketClient with the given socket streams.
     *
     * @param input the input stream for the socket.
     */
    public PaymentSocketClient(DataInputStream input, DataOutputStream output) {
        this.input = input;
        this.output = output;
        readBuffer = new byte[1024];
        writeBuffer = new byte[1024];

    }

    public void setServerHost(String host) {
        serverHost = host;
    }

    public void setCredentials(String login, String secret) {
        this.login = login;
        this.secret = secret;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        // When fewer than 4 bytes are buffered, the loop sleeps 100 ms and checks running again,
        // so close stops it within one pass.
        while (running) {
            try {
                int l = input.available();
                if (l >= 4) {
                    if (input == null) {
                        System.out.println("CreditCardAPIrun() Input stream null");

                    }

                    // One whole packet: the header, then the rest of the length that it gives.
                    input.readFully(readBuffer, 0, 4);
                    // The length field counts the 4 header bytes: a length of 20 reads 16 more
                    // bytes, and handlePacket then walks the same range.
                    input.readFully(readBuffer, 4, PacketCodec.readShort(readBuffer, 2) - 4);
                    handlePacket(readBuffer);

                } else
                    Thread.sleep(100);

            } catch (Exception e) {
                System.out.println("CreditCardAPIrun() exception" + e.toString());
                broadcastResult(0);
                close();
            }
        }
    }

    /**
     * Clears running first, so the loop exits after the current pass. Errors from closing are
     * ignored, so a second call is harmless.
     */
    public void close() {

        running = false;
        try {
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (Exception e) {
        }

    }

    /**
     * Copies the card and billing data into the static fields and selects the card request.
     */
    public void setPaymentParameters(String cardPayAmount, String passCardNumber, String passCVV,
                                     String passExpiry, String fName, String lName, String str, String ct,
                                     String st, String zp, String cntry, String ml
    ) {
        amount = cardPayAmount;
        cvv = passCVV;
        cardNumber = passCardNumber;
        expiry = passExpiry;
        firstName = fName;
        lastName = lName;
        street = str;
        city = ct;
        state = st;
        zip = zp;
        country = cntry;
        email = ml;
        payWithCard = true;

    }

    /**
     * Selects the stored-profile request instead; the card and billing fields keep whatever values
     * they already had.
     */
    public void setProfileParameters(String cardPayAmount, String cProfileId, String pProfileId,
                                     String passCVV) {
        amount = cardPayAmount;
        cvv = passCVV;
        customerProfileId = cProfileId;
        paymentProfileId = pProfileId;
        payWithCard = false;

        System.out.println("CreditCardAPI" + "setParametersForCardPaymentWithProfile  cardPayAmount : "
                + amount);
        System.out
                .println("CreditCardAPI" + "setParametersForCardPaymentWithProfile  customerProfileId : "
                        + customerProfileId);
        System.out
                .println("CreditCardAPI" + "setParametersForCardPaymentWithProfile  paymentProfileId : "
                        + paymentProfileId);

    }

    public void sendPaymentWithProfile() {
        System.out.println("CreditCardAPI" + "requestAfterNonceResponseForPayWithProfile Received nonce from server : " + nonce);

        // Read from the static fields at send time, so the latest values set on any instance are
        // used.
        String amount = PaymentSocketClient.amount;
        String cvv = PaymentSocketClient.cvv;
        String cProfileId = PaymentSocketClient.customerProfileId;
        String pProfileId = PaymentSocketClient.paymentProfileId;

        System.out
                .println("CreditCardAPI" + "requestAfterNonceResponseForPayWithProfile  amount : " + amount);
        System.out.println("CreditCardAPI" + "requestAfterNonceResponseForPayWithProfile  cProfileId : "
                + cProfileId);
        System.out.println("CreditCardAPI" + "requestAfterNonceResponseForPayWithProfile  pProfileId : "
                + pProfileId);
        // The write calls return the packet length so far; the last one gives the total.
        PacketCodec.writeHeader(writeBuffer, 0x10D);
        PacketCodec.writeCodedString(0x600, this.login, writeBuffer);
        PacketCodec.writeCodedString(0x607, Md5Hash.md5Hex(this.login, this.secret, this.nonce), writeBuffer);
        PacketCodec.writeCodedString(0x608, nonce, writeBuffer);
        PacketCodec.writeCodedString(0x700, cProfileId, writeBuffer);
        PacketCodec.writeCodedString(0x701, pProfileId, writeBuffer);
        PacketCodec.writeCodedString(0x610, "USD", writeBuffer);
        PacketCodec.writeCodedString(0x304, cvv, writeBuffer);
        PacketCodec.writeCodedString(0x609, amount, writeBuffer);
        // This tag is written last, so its return value is the full length to send.
        int nLen = PacketCodec.writeCodedString(0x323, "abc", writeBuffer);


        try {
            // On failure the user sees a toast on the UI thread, result 0 is broadcast, and the
            // streams are closed, which ends the loop in run.
            output.write(writeBuffer, 0, nLen);
            output.flush();

        } catch (Exception e) {
            System.out.println("CreditCardAPI" + "payment request exception" + e.toString());
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(
                                    context,
                                    "Nonce Response Unexpected Error Occured. Please Try Later",
                                    Toast.LENGTH_LONG).show();

                }
            });

            broadcastResult(0);
            close();
        }

    }

    /**
     * The payment with a new card: the same header and tags as sendPaymentWithProfile, with the card
     * and billing fields in place of the profile ids.
     */
    public void sendPaymentWithCard() {
        PacketCodec.writeHeader(writeBuffer, 0x10A);
        PacketCodec.writeCodedString(0x600, this.login, writeBuffer);
        PacketCodec.writeCodedString(0x607, Md5Hash.md5Hex(this.login, this.secret, this.nonce), writeBuffer);
        PacketCodec.writeCodedString(0x608, nonce, writeBuffer);
        PacketCodec.writeCodedString(0x302, cardNumber, writeBuffer);
        PacketCodec.writeCodedString(0x303, expiry, writeBuffer);
        PacketCodec.writeCodedString(0x702, firstName, writeBuffer);
        PacketCodec.writeCodedString(0x703, lastName, writeBuffer);
        PacketCodec.writeCodedString(0x704, street, writeBuffer);
        PacketCodec.writeCodedString(0x705, city, writeBuffer);
        PacketCodec.writeCodedString(0x706, state, writeBuffer);
        PacketCodec.writeCodedString(0x707, zip, writeBuffer);
        PacketCodec.writeCodedString(0x708, country, writeBuffer);
        PacketCodec.writeCodedString(0x709, email, writeBuffer);
        PacketCodec.writeCodedString(0x610, "USD", writeBuffer);
        PacketCodec.writeCodedString(0x304, cvv, writeBuffer);
        // The amount is written last here, so its return value is the full length.
        int nLen = PacketCodec.writeCodedString(0x609, amount, writeBuffer);

        try {
            output.write(writeBuffer, 0, nLen);
            output.flush();
        } catch (Exception e) {
            // Unlike the profile path, a failure here broadcasts result 0 without a toast.
            System.out.println("CreditCardAPI" + "card payment request exception" + e.toString());
            broadcastResult(0);
            close();
        }
    }

    /**
     * Requests the status of the transaction id taken from an earlier reply, signed with the
     * current nonce.
     */
    public void sendTransactionStatusRequest() {
        System.out.println("cardd Transaction ID : " + transactionId);
        System.out.println("cardd Nonce : " + nonce);
        System.out.println("cardd Status response : " + statusResponse);


        PacketCodec.writeHeader(writeBuffer, 0x10B);
        PacketCodec.writeCodedString(0x600, this.login, writeBuffer);
        PacketCodec.writeCodedString(0x607, Md5Hash.md5Hex(this.login, this.secret, this.nonce), writeBuffer);
        PacketCodec.writeCodedString(0x608, nonce, writeBuffer);
        int nLen = PacketCodec.writeCodedString(0x321, transactionId, writeBuffer);
        try {
            output.write(writeBuffer, 0, nLen);
            output.flush();

        } catch (Exception e) {
            System.out.println("cardd " + e.toString());

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(
                                    context,
                                    "Payment Response Unexpected Error Occured. Please Try Later.",
                                    Toast.LENGTH_LONG).show();


                }
            });

            broadcastResult(0);
            close();
        }
    }

    /**
     * Layout: a 2-byte command at offset 0, a 2-byte total length at offset 2, then parameters up
     * to that length. Every parameter is stored before the command is acted on, so a nonce carried
     * in this same reply signs the request it triggers.
     */
    public void handlePacket(byte[] data) {

        int i = 0;
        int nCommand = PacketCodec.readShort(data, i);
        i += 2;
        int nLength = PacketCodec.readShort(data, i);
        i += 2;
        // Rejects lengths beyond the buffer. This throw and the ones below reach the catch in run,
        // which broadcasts failure.
        if (nLength < 0 || nLength > data.length) {
            throw new IllegalArgumentException("Malformed packet length: " + nLength);
        }
        // Each parameter is a 2-byte key, a 2-byte length and the value bytes.
        while (i < nLength) {
            if (nLength - i < 4) {
                throw new IllegalArgumentException("Malformed packet parameter header");
            }
            int key = PacketCodec.readShort(data, i);
            i += 2;
            int paramLength = PacketCodec.readShort(data, i);
            i += 2;
            // Keeps the value inside the declared packet, so the read below never goes past
            // nLength.
            if (paramLength < 0 || paramLength > nLength - i) {
                throw new IllegalArgumentException("Malformed packet parameter length: " + paramLength);
            }
            // The bytes are decoded with the platform default charset.
            String paramValue = new String(data, i, paramLength);
            i += paramLength;

            switch (key) {
                case 0x608:

                    nonce = paramValue;
                    System.out.println("CreditCardAPI unPackPacket() nonce = " + nonce);
                    break;

                case 0x321:
                    transactionId = paramValue;
                    System.out.println("CreditCardAPI unPackPacket() transactionID = " + transactionId);
                    break;

                case 0x61C:
                    statusResponse = paramValue;
                    System.out.println("CreditCardAPI unPackPacket() response = " + statusResponse);
                    break;

                case 0x61D:
                    responseDescription = paramValue;
                    System.out.println("CreditCardAPI>>>>>>>>>>>>>>>> "+"unPackPacket() responseDescription = " + responseDescription);
                    break;

                case 0x317:
                    statusId = paramValue;
                    System.out.println("CreditCardAPI unPackPacket() statusID = " + statusId);
                    break;
                // Unknown keys are skipped; their bytes have already been consumed.
                default:
                    break;
            }
        }

        // Commands other than these three are ignored, and run keeps reading.
        if (nCommand == 0xC0B) {
            // Nonce received from the server.
            if (payWithCard) {
                sendPaymentWithCard();
            } else {
                sendPaymentWithProfile();
            }
        } else if (nCommand == 0x20A) {
            // A 0x20A reply is followed by a status request for the stored transaction id.
            sendTransactionStatusRequest();
        } else if (nCommand == 0x20B) {
            System.out.println("CreditCardAPI" + "Status ID  : " + statusId);

            if (statusResponse != null) {
                System.out.println("CreditCardAPI" + "Payment response : " + statusResponse);

            }

            if (transactionId != null) {
                System.out.println("CreditCardAPI" + "transactionID : " + transactionId);

            }

            // Status "1" broadcasts result 1 and "0" broadcasts result 0, each from the UI thread.
            // Any other value sends another status request at once, with no delay, until one of
            // these two arrives.
            if (statusId.equals("1")) {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, "Congrats Pay With Card is Successfull!", Toast.LENGTH_LONG).show();
                        Intent resultIntent = new Intent("credit_card_intent_filter");
                        resultIntent.putExtra("payment_result", 1);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);

                    }

                });


                // close runs on this thread right away; the posted toast and broadcast use only
                // context, not the streams.
                close();
            } else if (statusId.equals("0")) {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, "Sorry! Pay With Card has failed!", Toast.LENGTH_LONG).show();

                        Intent resultIntent = new Intent("credit_card_intent_filter");
                        resultIntent.putExtra("payment_result", 0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    }

                });

                close();
            } else {
                sendTransactionStatusRequest();
            }
        }

    }

    /**
     * Used with result 0 on the error paths. It adds responseDescription as payment_message, while
     * resultReceiver in CreditCardActivity reads only payment_result.
     */
    private void broadcastResult(int result) {
        Intent resultIntent = new Intent("credit_card_intent_filter");
        resultIntent.putExtra("payment_result", result);
        resultIntent.putExtra("payment_message", responseDescription);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }
}
