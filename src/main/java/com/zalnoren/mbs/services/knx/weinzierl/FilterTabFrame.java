package com.zalnoren.mbs.services.knx.weinzierl;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Implementation for KNXnet/IP Router Management cEMI messages, which are Weinzierl-specific.
 * </p>
 * <p>
 * Supports <code>ROUTER_CONFIG_READ_FILTER_TAB_REQ</code>, <code>ROUTER_CONFIG_READ_FILTER_TAB_RESP</code>,
 * <code>ROUTER_CONFIG_WRITE_FILTER_TAB_REQ</code> and <code>ROUTER_CONFIG_WRITE_FILTER_TAB_RESP</code> cEMI frames.
 * </p>
 * <p>
 * For <code>ROUTER_CONFIG_READ_FILTER_TAB_REQ</code> type no filter table data is used.
 * </p>
 * <p>
 * Filter table data read from a stream is <code>FILTER_TAB_LENGTH</code> bytes long.
 * </p>
 */
public class FilterTabFrame extends cEMI {

    /**
     * Request for reading the router filter table. This request does not contain any filter table data.
     */
    public static final int ROUTER_CONFIG_READ_FILTER_TAB_REQ = 0xF121;

    /**
     * Response to the read filter table request, carrying the filter table data.
     * 
     * @see #getFilterTab()
     * @see #setFilterTab(byte[])
     */
    public static final int ROUTER_CONFIG_READ_FILTER_TAB_RESP = 0xF122;

    /**
     * Request for writing the router filter table, carrying the filter table data.
     * 
     * @see #getFilterTab()
     * @see #setFilterTab(byte[])
     */
    public static final int ROUTER_CONFIG_WRITE_FILTER_TAB_REQ = 0xF123;

    /**
     * Response to the write filter table request.
     */
    public static final int ROUTER_CONFIG_WRITE_FILTER_TAB_RESP = 0xF124;

    /**
     * The length in bytes of the filter tab data.
     * 
     * @see #getFilterTab()
     * @see #setFilterTab(byte[])
     */
    public static final int FILTER_TAB_LENGTH = (1 << 12);

    /** The message codes supported by this message type. */
    private static final int[] ALLOWED_MESSAGE_CODES = new int[] { ROUTER_CONFIG_READ_FILTER_TAB_REQ,
            ROUTER_CONFIG_READ_FILTER_TAB_RESP, ROUTER_CONFIG_WRITE_FILTER_TAB_REQ, ROUTER_CONFIG_WRITE_FILTER_TAB_RESP };

    /** The filter tab data. */
    private byte[] filterTab;

    /**
     * Creates new cEMI frame instance with the given message code.
     */
    public FilterTabFrame(int messageCode) {
        // The four filter-table codes are passed to cEMI as the allowed message codes.
        super(false, ALLOWED_MESSAGE_CODES);
        setMessageCode(messageCode);
    }

    /**
     * Returns the filter table data.
     * 
     * @return the filter table data, or <code>null</code> if none is set.
     */
    public final byte[] getFilterTab() {
        return filterTab;
    }

    /**
     * Sets the filter table data. The data is applicable to any message type except for
     * <code>ROUTER_CONFIG_READ_FILTER_TAB_REQ</code>.
     * 
     * @param filterTab
     *            the filter table data.
     * @throws IllegalArgumentException
     *             -
     *             <code>ROUTER_CONFIG_READ_FILTER_TAB_REQ</code> is set as message code.
     */
    public final void setFilterTab(byte[] filterTab) {
        // The check uses the current message code. ROUTER_CONFIG_READ_FILTER_TAB_REQ never carries
        // data.
        if (ROUTER_CONFIG_READ_FILTER_TAB_REQ == getMessageCode()) {
            throw new IllegalArgumentException(
                    "filter tab data not allowed for ROUTER_CONFIG_READ_FILTER_TAB_REQ");
        }
        // The array is stored by reference, and its length becomes the frame size.
        this.filterTab = filterTab;
    }

    /**
     * Reads a cEMI frame from a byte input stream.
     * 
     * @param is
     *            input stream to read from.
     * @throws IOException
     *             errors in I/O.
     */
    public void read(InputStream is, int format) throws IOException {
        // ROUTER_CONFIG_READ_FILTER_TAB_REQ reads nothing. Every other code reads into a buffer of
        // FILTER_TAB_LENGTH (4096) bytes.
        if (ROUTER_CONFIG_READ_FILTER_TAB_REQ != getMessageCode()) {
            // An existing buffer of the right length is reused. An array obtained earlier from
            // getFilterTab therefore sees the newly read data.
            if (filterTab == null || filterTab.length != FILTER_TAB_LENGTH) {
                filterTab = new byte[FILTER_TAB_LENGTH];
            }
            new DataInputStream(is).readFully(filterTab);
        }
    }

    /**
     * Writes a cEMI frame into a byte output stream.
     * 
     * @param os
     *            output stream to write into.
     * @throws IOException
     *             errors in I/O.
     */
    public void write(OutputStream os, int format) throws IOException {
        // Writes the same payload that read consumes. ROUTER_CONFIG_READ_FILTER_TAB_REQ, and a
        // frame with no data set, write nothing.
        if (ROUTER_CONFIG_READ_FILTER_TAB_REQ != getMessageCode() && filterTab != null) {
            os.write(filterTab);
        }
    }

    /**
     * Returns the total size of the current cEMI frame.
     * 
     * @return the total size of the cEMI frame structure.
     */
    public int getSize(int format) {
        // Must match what write emits, because the size goes into the header. After a read it is
        // 4096. For a read request, or when no data is set, it is 0.
        if (ROUTER_CONFIG_READ_FILTER_TAB_REQ == getMessageCode()) {
            return 0;
        }
        return filterTab != null ? filterTab.length : 0;
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        super.reset();
        // Drops the data, so the next read allocates a fresh buffer.
        filterTab = null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("FilterTabFrame::[");
        sb.append("type:=");
        boolean hasData = true;
        // Only ROUTER_CONFIG_READ_FILTER_TAB_REQ omits the data. Unknown codes still print it.
        switch (getMessageCode()) {
            case ROUTER_CONFIG_READ_FILTER_TAB_REQ:
                sb.append("ROUTER_CONFIG_READ_FILTER_TAB_REQ");
                hasData = false;
                break;
            case ROUTER_CONFIG_READ_FILTER_TAB_RESP:
                sb.append("ROUTER_CONFIG_READ_FILTER_TAB_RESP");
                break;
            case ROUTER_CONFIG_WRITE_FILTER_TAB_REQ:
                sb.append("ROUTER_CONFIG_WRITE_FILTER_TAB_REQ");
                break;
            case ROUTER_CONFIG_WRITE_FILTER_TAB_RESP:
                sb.append("ROUTER_CONFIG_WRITE_FILTER_TAB_RESP");
                break;
            default:
                sb.append("UNKNONW!!!");
        }
        if (hasData) {
            sb.append(" filterTab:=");
            // A null table prints as zero bytes.
            KnxUtil.toHex(sb, filterTab, 0, filterTab == null ? 0 : filterTab.length);
        }
        sb.append("]");
        return sb.toString();
    }
}
