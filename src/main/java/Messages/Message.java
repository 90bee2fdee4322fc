package Messages;

import java.io.Serializable;

/**
 * One message of the client/server protocol: a header code telling what the
 * message is, and the data that goes with it. Messages are written to and
 * read from the socket with object streams, so the client must hold the same
 * class (same package, name and serialVersionUID).
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    // The message type code, such as 0 for login or 16 for metadata
    private final short header;

    // The payload; it must be Serializable when the message is sent
    private final Object data;

    /**
     * Creates a message.
     *
     * @param header the message type code
     * @param data the payload, which may be null
     */
    public Message(short header, Object data) {
        this.header = header;
        this.data = data;
    }

    /**
     * Gets the message type code.
     *
     * @return the header code
     */
    public short getHeader() {
        return header;
    }

    /**
     * Gets the payload of the message.
     *
     * @return the data, which may be null
     */
    public Object getData() {
        return data;
    }
}
