package com.zalnoren.mbs.services.knx.cemi;

import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Base of the cEMI frames: a message code out of the ones the frame type allows. */
public abstract class cEMI {

    private final int[] allowedMessageCodes;
    private int messageCode;

    /**
     * @param additionalInfo whether the frame carries an additional info field; no frame type here
     *            does.
     * @param allowedMessageCodes the message codes the frame type supports.
     */
    protected cEMI(boolean additionalInfo, int[] allowedMessageCodes) {
        this.allowedMessageCodes = allowedMessageCodes;
    }

    /** @return a new frame for the message code, or null when no frame type supports it. */
    public static cEMI getInstanceByCode(int messageCode) {
        if (messageCode == Mgmt_cEMI.M_PROP_READ_REQ || messageCode == Mgmt_cEMI.M_PROP_READ_CON) {
            return new Mgmt_cEMI(messageCode);
        }
        return null;
    }

    /** @return the message code. */
    public final int getMessageCode() {
        return messageCode;
    }

    /**
     * @param messageCode the message code.
     * @throws IllegalArgumentException the frame type does not allow the code.
     */
    public final void setMessageCode(int messageCode) {
        for (int i = 0; i < allowedMessageCodes.length; i++) {
            if (allowedMessageCodes[i] == messageCode) {
                this.messageCode = messageCode;
                return;
            }
        }
        throw new IllegalArgumentException("message code not allowed: 0x" + Integer.toHexString(messageCode));
    }

    /** Reads the frame's fields that follow the message code. */
    public abstract void read(InputStream is, int format) throws IOException;

    /** Writes the frame, message code first. */
    public abstract void write(OutputStream os, int format) throws IOException;

    /** @return the number of bytes that write emits. */
    public abstract int getSize(int format);

    /** Clears the frame's data. The message code stays, and the base holds nothing else. */
    public void reset() {
    }
}
