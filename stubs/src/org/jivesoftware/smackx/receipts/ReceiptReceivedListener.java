/*
 * Stand-in for Smack's XEP-0184 (Message Delivery Receipts) package, which Smack 3.2.1 lacks.
 * Told of each receipt that arrives: who sent it, to whom, and the id of the message it confirms.
 */
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {
    void onReceiptReceived(String fromJid, String toJid, String packetId);
}
