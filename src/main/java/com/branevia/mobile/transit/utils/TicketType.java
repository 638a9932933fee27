/*
 * Groups transit sessions under one fare: each addTicket call appends a session and raises the
 * total, while a separate chosen count is stepped by useTicket and cleared by reset or
 * resetSelection. The chosen count stays between zero and the total.
 */
package com.branevia.mobile.transit.utils;

import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;

import java.util.ArrayList;

public class TicketType {
    private String fareId;
    private String fareName;
    private Ticket sampleTicket;
    private int total_quantity;
    /**
     * Number currently picked; only useTicket raises it and reset clears it.
     */
    private int choosed_quantity;

    /**
     * Holds one entry per addTicket call, so its size always equals total_quantity.
     */
    private ArrayList<TransitSession> ticketPurchaseIdList;
    public TicketType(String fareId, String fareName, Ticket sampleTicket) {
        this.fareId = fareId;
        this.fareName = fareName;
        this.sampleTicket = sampleTicket;
        total_quantity = 0;
        choosed_quantity = 0;
        ticketPurchaseIdList = new ArrayList<>();
    }

    public void addTicket(TransitSession transitSession) {
        total_quantity++;
        ticketPurchaseIdList.add(transitSession);
    }

    /**
     * Indexes at or past the end give null instead of throwing.
     */
    public TransitSession getTicketSession(int index) {
        if (index < ticketPurchaseIdList.size()) {
            return ticketPurchaseIdList.get(index);
        }
        return null;
    }

    public String getFareId() {
        return fareId;
    }

    public String getFareName() {
        return fareName;
    }

    public Ticket getSampleTicket() {
        return sampleTicket;
    }

    public int getTotalQuantity() {
        return total_quantity;
    }

    public int getChoosedQuantity() {
        return choosed_quantity;
    }

    public void reset() {
        this.choosed_quantity = 0;
    }

    /**
     * Cycles the chosen count through 0..total and wraps back to zero; with a total of 2,
     * successive calls return 1, 2, 0, 1. With a total of 0 it always returns 0.
     */
    public int useTicket() {
        int tmp = choosed_quantity;
        if (choosed_quantity < total_quantity) {
            choosed_quantity ++;
            tmp = choosed_quantity;
        } else {
            tmp = 0;
        }

        choosed_quantity = tmp;

        return choosed_quantity;
    }

    /**
     * Clears the chosen count of every entry in place; totals and stored sessions are kept.
     */
    public static void resetSelection(ArrayList<TicketType> pre_list) {
        for (int i = 0; i < pre_list.size(); i++) {
            TicketType repeatedTicket = pre_list.get(i);
            repeatedTicket.reset();
            pre_list.set(i, repeatedTicket);
        }
    }
}
