package com.dalnotra.attribution.model;

/**
 * The service's answer: whether it attributed (or accepted) the request, and the channel.
 */
public class AttributionModel {
    private final boolean status;
    private final String channel;

    public AttributionModel(boolean status, String channel) {
        this.status = status;
        this.channel = channel;
    }

    public boolean isStatus() {
        return status;
    }

    public String getChannel() {
        return channel;
    }
}
