package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * cEMI device management frame: M_PropRead.req and M_PropRead.con. After the message code come the
 * interface object type (2 bytes), object instance, property ID, number of elements (high 4 bits)
 * with start index (12 bits), then the data of a .con.
 */
public class Mgmt_cEMI extends cEMI {

    /** M_PropRead.req message code. */
    public static final int M_PROP_READ_REQ = 0xFC;

    /** M_PropRead.con message code. */
    public static final int M_PROP_READ_CON = 0xFB;

    private int interfaceObjectType;
    private int objectInstance;
    private int propertyID;
    private int numberOfElements;
    private int startIndex;
    private byte[] data = new byte[0];

    /** @param messageCode M_PROP_READ_REQ or M_PROP_READ_CON. */
    public Mgmt_cEMI(int messageCode) {
        super(false, new int[] { M_PROP_READ_REQ, M_PROP_READ_CON });
        setMessageCode(messageCode);
    }

    /** @param type the interface object type. */
    public void setInterfaceObjectType(int type) {
        interfaceObjectType = type;
    }

    /** @param instance the object instance. */
    public void setObjectInstance(int instance) {
        objectInstance = instance;
    }

    /** @param id the property ID. */
    public void setPropertyID(int id) {
        propertyID = id;
    }

    /** @param count the number of elements, 0 to 15. */
    public void setNumberOfElements(int count) {
        numberOfElements = count;
    }

    /** @param index the start index, 0 to 4095. */
    public void setStartIndex(int index) {
        startIndex = index;
    }

    /** {@inheritDoc} */
    public void read(InputStream is, int format) throws IOException {
        DataInputStream in = new DataInputStream(is);
        interfaceObjectType = in.readUnsignedShort();
        objectInstance = in.readUnsignedByte();
        propertyID = in.readUnsignedByte();
        int elements = in.readUnsignedShort();
        numberOfElements = elements >> 12;
        startIndex = elements & 0x0FFF;
        data = new byte[in.available()];
        in.readFully(data);
    }

    /** {@inheritDoc} */
    public void write(OutputStream os, int format) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeByte(getMessageCode());
        out.writeShort(interfaceObjectType);
        out.writeByte(objectInstance);
        out.writeByte(propertyID);
        out.writeShort(numberOfElements << 12 | startIndex);
        out.write(data);
    }

    /** {@inheritDoc} */
    public int getSize(int format) {
        return 7 + data.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Mgmt_cEMI::[type:=");
        sb.append(getMessageCode() == M_PROP_READ_REQ ? "M_PropRead.req" : "M_PropRead.con");
        sb.append(" objectType:=").append(interfaceObjectType);
        sb.append(" instance:=").append(objectInstance);
        sb.append(" pid:=").append(propertyID);
        sb.append(" elements:=").append(numberOfElements);
        sb.append(" start:=").append(startIndex);
        sb.append(" data:=");
        KnxUtil.toHex(sb, data, 0, data.length);
        sb.append("]");
        return sb.toString();
    }
}
