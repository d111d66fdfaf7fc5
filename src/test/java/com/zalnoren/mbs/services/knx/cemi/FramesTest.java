/*
 * Tests how cEMI frames are encoded and decoded. It covers filter-table frames, both with and
 * without a table payload, and which message codes are refused. It also checks that a management
 * property-read frame can be written, looked up by its first byte and read back. Every test
 * encodes through the write helper.
 */
package com.zalnoren.mbs.services.knx.cemi;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.weinzierl.FilterTabFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class FramesTest {

    /**
     * Besides returning the bytes, the helper checks that getSize reports exactly as many bytes as
     * write produced.
     */
    private static byte[] write(cEMI frame) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.write(out, 1025);
        assertEquals(frame.getSize(1025), out.size());
        return out.toByteArray();
    }

    @Test
    public void readFilterTabRequestCarriesNoData() throws Exception {
        FilterTabFrame request = new FilterTabFrame(FilterTabFrame.ROUTER_CONFIG_READ_FILTER_TAB_REQ);
        // The ten input bytes are not used: a read request has no payload, so reading leaves it
        // empty.
        request.read(new ByteArrayInputStream(new byte[10]), 1025);
        assertEquals(0, write(request).length);
        try {
            request.setFilterTab(new byte[FilterTabFrame.FILTER_TAB_LENGTH]);
            fail("a read request took filter table data");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void filterTabFramesReadAndWriteTheTable() throws Exception {
        byte[] table = new byte[FilterTabFrame.FILTER_TAB_LENGTH];
        table[0] = 1;
        table[table.length - 1] = 2;
        FilterTabFrame frame = new FilterTabFrame(FilterTabFrame.ROUTER_CONFIG_WRITE_FILTER_TAB_RESP);
        // Before read fills in the table, a response frame writes no bytes.
        assertEquals(0, write(frame).length);
        // the table comes in two reads, as a network stream can give it
        frame.read(new SequenceInputStream(new ByteArrayInputStream(table, 0, 100),
                new ByteArrayInputStream(table, 100, table.length - 100)), 1025);
        // The output matches the input byte for byte, so the first and last entries land in place
        // even though the table arrived in pieces.
        assertArrayEquals(table, write(frame));
    }

    @Test
    public void messageCodesOutsideTheFrameTypeAreRefused() {
        try {
            new FilterTabFrame(Mgmt_cEMI.M_PROP_READ_REQ);
            fail("FilterTabFrame took an M_PropRead.req code");
        } catch (IllegalArgumentException expected) {
        }
        // An unknown code gives null rather than an exception. A known code gives a frame carrying
        // that same code.
        assertNull(cEMI.getInstanceByCode(0x11));
        assertEquals(Mgmt_cEMI.M_PROP_READ_CON, cEMI.getInstanceByCode(Mgmt_cEMI.M_PROP_READ_CON).getMessageCode());
    }

    @Test
    public void mgmtFrameReadsBackWhatItWrites() throws Exception {
        Mgmt_cEMI sent = new Mgmt_cEMI(Mgmt_cEMI.M_PROP_READ_REQ);
        sent.setInterfaceObjectType(0x1234);
        sent.setObjectInstance(7);
        sent.setPropertyID(69);
        sent.setNumberOfElements(15);
        sent.setStartIndex(0xABC);
        byte[] bytes = write(sent);
        // FC is the message code, 1234 the object type and 07 the instance. 45 is 69, the property
        // ID, and the last two bytes hold the 15 elements as the top nibble F with start index ABC
        // below it.
        assertEquals("FC12340745FABC", KnxUtil.toHex(bytes, 0, bytes.length));
        cEMI received = cEMI.getInstanceByCode(bytes[0] & 0xFF);
        // The read starts after the first byte, because getInstanceByCode has already used that
        // byte as the message code.
        received.read(new ByteArrayInputStream(bytes, 1, bytes.length - 1), 1025);
        assertEquals(sent.toString(), received.toString());
    }
}
