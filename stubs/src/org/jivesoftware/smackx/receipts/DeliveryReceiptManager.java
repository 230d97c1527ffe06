/*
 * Stand-in for Smack's XEP-0184 (Message Delivery Receipts) package, which Smack 3.2.1 lacks.
 * One manager per connection: it announces the feature, answers receipt requests when auto
 * receipts are on, and tells its listeners of incoming receipts. Receipts usually come as
 * type "normal" messages, so it listens with its own extension filters.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeliveryReceiptManager {
    private static final Map<Connection, DeliveryReceiptManager> instances = new WeakHashMap<Connection, DeliveryReceiptManager>();

    private final Connection connection;
    private final List<ReceiptReceivedListener> listeners = new CopyOnWriteArrayList<ReceiptReceivedListener>();
    private volatile boolean autoReceipts;

    private DeliveryReceiptManager(Connection connection) {
        this.connection = connection;
        ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
        if (discovery != null) {
            discovery.addFeature(DeliveryReceipt.NAMESPACE);
        }
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
                for (ReceiptReceivedListener listener : listeners) {
                    listener.onReceiptReceived(packet.getFrom(), packet.getTo(), receipt.getId());
                }
            }
        }, new PacketExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                if (!autoReceipts || packet.getFrom() == null) {
                    return;
                }
                Message receipt = new Message(packet.getFrom(), Message.Type.normal);
                receipt.addExtension(new DeliveryReceipt(packet.getPacketID()));
                DeliveryReceiptManager.this.connection.sendPacket(receipt);
            }
        }, new PacketExtensionFilter(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
    }

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
        DeliveryReceiptManager manager = instances.get(connection);
        if (manager == null) {
            manager = new DeliveryReceiptManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    public void enableAutoReceipts() {
        autoReceipts = true;
    }

    public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
        listeners.add(listener);
    }

    /** Asks the receiver of this message to send a receipt for it. */
    public static void addDeliveryReceiptRequest(Message message) {
        message.addExtension(new DeliveryReceiptRequest());
    }
}
