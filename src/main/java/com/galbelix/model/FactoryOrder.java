/*
 * Records a buyer's request for a fixed quantity of one material at a fixed total price, with
 * creation and expiry times. The terms are final, while counters for delivered, claimed and
 * paid-out amounts and a closed flag change as the order progresses. The derived queries compare
 * those counters with the terms to report what remains, what is still unclaimed, how much money is
 * left and whether more can be accepted.
 */
package com.galbelix.model;

import java.util.UUID;

import org.bukkit.Material;

public class FactoryOrder {
    private final int id;
    private final UUID buyer;
    private final String buyerName;
    private final Material material;
    private final int requestedAmount;
    private final double totalPrice;
    private final long createdAtMillis;
    private final long expiresAtMillis;
    /**
     * Progress counters start at zero, and their setters clamp any negative value up to zero.
     */
    private int deliveredAmount;
    private int claimedAmount;
    private double paidOut;
    private boolean closed;

    public FactoryOrder(int id, UUID buyer, String buyerName, Material material, int requestedAmount, double totalPrice, long createdAtMillis, long expiresAtMillis) {
        this.id = id;
        this.buyer = buyer;
        this.buyerName = buyerName;
        this.material = material;
        this.requestedAmount = requestedAmount;
        this.totalPrice = totalPrice;
        this.createdAtMillis = createdAtMillis;
        this.expiresAtMillis = expiresAtMillis;
    }

    public int id() { return id; }
    public UUID buyer() { return buyer; }
    public String buyerName() { return buyerName; }
    public Material material() { return material; }
    public int requestedAmount() { return requestedAmount; }
    public double totalPrice() { return totalPrice; }
    public long createdAtMillis() { return createdAtMillis; }
    public long expiresAtMillis() { return expiresAtMillis; }
    public int deliveredAmount() { return deliveredAmount; }
    public void deliveredAmount(int deliveredAmount) { this.deliveredAmount = Math.max(0, deliveredAmount); }
    public int claimedAmount() { return claimedAmount; }
    public void claimedAmount(int claimedAmount) { this.claimedAmount = Math.max(0, claimedAmount); }
    public double paidOut() { return paidOut; }
    public void paidOut(double paidOut) { this.paidOut = Math.max(0, paidOut); }
    public boolean closed() { return closed; }
    public void closed(boolean closed) { this.closed = closed; }

    /**
     * Divides the total evenly across the requested units; 320.0 for 64 units gives 5.0. A
     * non-positive quantity returns 0.0 instead of an infinite or NaN price.
     */
    public double unitPrice() {
        return requestedAmount <= 0 ? 0.0D : totalPrice / requestedAmount;
    }

    public int remainingAmount() {
        return Math.max(0, requestedAmount - deliveredAmount);
    }

    /**
     * Items delivered but not yet claimed; 40 delivered and 25 claimed gives 15, floored at zero
     * if claims exceed deliveries.
     */
    public int unclaimedAmount() {
        return Math.max(0, deliveredAmount - claimedAmount);
    }

    /**
     * All three must hold, and the expiry is inclusive, so an order is still open when now equals
     * expiresAtMillis.
     */
    public boolean accepting(long now) {
        return !closed && now <= expiresAtMillis && remainingAmount() > 0;
    }

    /**
     * Also true when requestedAmount is zero or negative, matching remainingAmount returning 0.
     */
    public boolean fulfilled() {
        return deliveredAmount >= requestedAmount;
    }

    /**
     * Money not yet paid out of the total; 320.0 total with 100.0 paid leaves 220.0, and
     * overpayment floors at zero.
     */
    public double remainingEscrow() {
        return Math.max(0.0D, totalPrice - paidOut);
    }
}
