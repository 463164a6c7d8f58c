package de.lanbevan.multioberhausen.model;

import com.google.firebase.a.h_2;

@h_2
public class Pin {

    private Object pin; // raw value as stored in the database

    /**
     * Text form of the stored value, so a stored number comes back as its digits. pin must be
     * non-null.
     */
    public String getPin() {
        return pin.toString();
    }

    public Pin setPin(String pin) {
        this.pin = pin;
        return this;
    }
}
