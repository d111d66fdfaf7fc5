package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/** Hears what a data link receives and when its connection state changes. */
public interface DataLinkListener {

    /** @param frame a frame received from the link. */
    void frameReceived(cEMI frame);

    /** @param connected whether the link is now connected. */
    void connectionStateChanged(boolean connected);
}
