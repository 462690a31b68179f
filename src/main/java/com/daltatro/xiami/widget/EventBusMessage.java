package com.daltatro.xiami.widget;

/**
 * An EventBus event: a type code and a text.
 */
public class EventBusMessage {

    private int type;

    private String message;

    public EventBusMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
