/*
 * Mutable holder of one public ticket string, null when built empty.
 */
package cn.aldevia.sdk.v5.manager;

public final class TicketInfo {

    public TicketInfo(String ticket) {
        this.ticket = ticket;
    }

    public TicketInfo() {}

    public String ticket;
}
