/*
 * Holds one log-level message for showing to the user, with an optional throwable and the id of
 * the segment it concerns. A MessageGroup takes ownership when it adds the message. The group sets
 * the back-reference and assigns the per-group id, so both keep their defaults of null and -1
 * until then. getThrowable and toString turn the throwable into text, either as a short message or
 * as a full stack trace.
 */
package org.brarimex.bilingualreview.msg;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfrtUtils;

/**
 * Message object.
 *
 */
public class Message {

    /**
     * Line width passed to OfrtUtils.wrapMessage when getThrowable renders the throwable text.
     */
    static final int WRAP_AT = 115;

    private MessageGroup msgGrp = null;

    /**
     * Stays -1 until MessageGroup.add gives the message that group's next sequence number,
     * starting at 1.
     */
    private int msgId = -1;

    private Level level = null;

    private String message = null;

    /**
     * An empty string marks a message tied to no segment. The constructor maps null to empty so
     * that segment lookups can call equals on it.
     */
    private String segId = "";

    private Throwable ex = null;

    public static enum MessageType {
        /**
         * Codes run from 0 to 6 in declaration order.
         */
        UNKNOWN(0), FATAL(1), SKIP(2), ERROR(3), ERROR_EDITED(4),
        WARNING(5), INFO(6);

        private int code;

        MessageType(int c) {
            this.code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Overloads Object.equals rather than overriding it, and compares by code. Passing null
         * throws NullPointerException.
         */
        public boolean equals(MessageType type) {
            return (this.code == type.getCode());
        }
    }

    public Message(Level level, String message, Throwable throwable,
            String segId) {
        this.level = level;
        this.message = message;
        this.ex = throwable;
        this.segId = (segId == null ? "" : segId);
    }

    public MessageGroup getMsgGrp() {
        return msgGrp;
    }

    public void setMsgGrp(MessageGroup msgGrp) {
        this.msgGrp = msgGrp;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the wrapped stack trace (debug) or message of the exception, or
     *         an empty string if there is none.
     */
    public String getThrowable(boolean debug) {
        if (ex == null) {
            return "";
        }
        // Debug mode renders the full stack trace and otherwise only the exception message. Either
        // way the text starts with a newline so it can be appended after the message line.
        if (debug) {
            return '\n'
                    + OfrtUtils.wrapMessage(ExceptionUtils.getStackTrace(ex),
                            WRAP_AT);
        } else {
            return '\n' + OfrtUtils.wrapMessage(ExceptionUtils.getMessage(ex),
                    WRAP_AT);
        }
    }

    public String getSegId() {
        return segId;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("msgId=").append(msgId).append("\n");
        sb.append("SegIdFromMsg=").append((segId == null ? "" : segId))
                .append("\n");
        sb.append("Level=").append((level == null ? "not set" : level))
                .append("\n");
        sb.append("Message=").append((message == null ? "not set" : message))
                .append("\n");
        sb.append("Message Exception:")
                .append((ex == null ? ""
                        : '\n' + ExceptionUtils.getStackTrace(ex)));
        return sb.toString();
    }

}
