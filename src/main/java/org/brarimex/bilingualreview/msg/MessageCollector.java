/*
 * Collects messages into named groups: one per file path, plus a general group that exists after
 * construction or clear. It also tracks which group is active. Callers switch the active group
 * with setActiveQue before adding messages. The addMessage methods drop messages less severe than
 * the collector's threshold and put the rest in the active group. Other add methods target the
 * general group or a given group directly, without filtering. The summary methods split the
 * non-general groups into .txlf files and other documents, and count each kind as failed,
 * successful with warnings, or successful, based on its error and warning counts.
 */
package org.brarimex.bilingualreview.msg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfflineTu;

/**
 * Collects messages, grouped per file, for viewing by the end-user.
 */
public class MessageCollector {

    static Log log = LogFactory.getLog(MessageCollector.class.getName());

    /**
     * Key and name of the fallback group used when no file is active.
     */
    public static final String GENERAL_MSG_QUE = "GENERAL_MSG_QUE";

    private String curFilename = null;

    /**
     * Maps each group's name, which is the file path for file groups, to that group. Every entry
     * put here uses the group's own name as its key.
     */
    private final HashMap<String, MessageGroup> msgMap =
            new HashMap<String, MessageGroup>();

    private MessageGroup currentMsgGroup = null;

    /**
     * Severity threshold for addMessage, replaced by the constructor's argument.
     */
    private Level level = Level.ALL;

    /**
     * Creates a new collector.
     */
    public MessageCollector(Level level) {
        // The general group is created first and made active, so messages added before any
        // setActiveQue call land there.
        currentMsgGroup = new MessageGroup(GENERAL_MSG_QUE, this);
        msgMap.put(GENERAL_MSG_QUE, currentMsgGroup);
        this.level = level;
        if (log.isDebugEnabled())
            log.debug("Constructing new Message Collector");
    }

    public void clear() {
        curFilename = null;
        msgMap.clear();
        // Rebuilds the general group after wiping the map, which returns the collector to its
        // constructed state except for the threshold.
        currentMsgGroup = new MessageGroup(GENERAL_MSG_QUE, this);
        msgMap.put(GENERAL_MSG_QUE, currentMsgGroup);
        if (log.isDebugEnabled())
            log.debug("Cleared all queues");
    }

    public void removeGroup(String grpName) {
        // Removing the active group does not change currentMsgGroup, so adds keep going to that
        // detached group until setActiveQue is called.
        Object val = msgMap.remove(grpName);
        if (log.isDebugEnabled()) {
            if (val != null)
                log.debug("Removed group=" + grpName);
            else
                log.debug("Did not removed group because no mapping exists. group="
                        + grpName);
        }
    }

    public Message addMessage(Level level, String message, Throwable throwable,
            OfflineTu oTu) {
        // A null oTu gives a message with an empty segment id.
        Message msg =
                new Message(level, message, throwable, (oTu == null ? ""
                        : oTu.getCompositeId()));
        return addMessage(msg);
    }

    public Message addMessage(Message msg) {
        // isMoreSpecificThan is inclusive. With a WARN threshold, WARN and ERROR messages are kept
        // while INFO is dropped, and null is returned so callers can tell the message was not
        // stored.
        if ((msg.getLevel()).isMoreSpecificThan(this.level)) {
            if (log.isDebugEnabled())
                log.debug("New message: group=" + currentMsgGroup.getName()
                        + " , msg=" + msg.getMessage());
            currentMsgGroup.add(msg);
            return msg;
        }
        return null;
    }

    public void updateRelatedMessages(MessageGroup msgGrp, List<Message> msgs) {
        // Tracks segment ids already cleared in this call, so each segment's old messages are
        // removed once, before its first new message is added.
        List<String> cleaned = new ArrayList<String>();

        if (msgs == null)
            return;

        for (Message message : msgs) {
            String segId = message.getSegId();

            // For msgs [A(s1), B(s1), C(s2)], the group loses its old s1 messages and gains A and
            // B, then loses its old s2 messages and gains C. A survives because s1 is already in
            // cleaned when B arrives.
            if (!cleaned.contains(segId)) {
                log.info("Removing all messages for segment id " + segId);
                msgGrp.removeMessagesFor(segId);
                cleaned.add(segId);
            }

            if (log.isDebugEnabled()) {
                log.debug("New message: group=" + currentMsgGroup.getName()
                        + " , msg=" + message.getMessage());
            }
            // Unlike addMessage, this applies no severity threshold.
            msgGrp.add(message);
        }
    }

    public Message addInfoMessageToActiveMsgGrp(String message, OfflineTu oTu) {
        Message msg =
                new Message(Level.INFO, message, null, (oTu == null ? ""
                        : oTu.getCompositeId()));
        // Goes straight into the active group, bypassing the level threshold.
        currentMsgGroup.add(msg);
        if (log.isDebugEnabled())
            log.debug("New message: group=" + currentMsgGroup.getName()
                    + " , msg=" + msg.getMessage());
        return msg;
    }

    public Message addMessageToGeneralMsgGrp(Level level, String message,
            OfflineTu oTu) {
        Message msg =
                new Message(level, message, null, (oTu == null ? "" : oTu
                        .getCompositeId()));
        // Looks the general group up by key, so this works even while another group is active.
        getMessageGroup(GENERAL_MSG_QUE).add(msg);
        if (log.isDebugEnabled())
            log.debug("New message: group=" + GENERAL_MSG_QUE + " , msg="
                    + msg.getMessage());
        return msg;
    }

    public Message addInfoMessage(String message, OfflineTu oTu,
            MessageGroup msgGrp) {
        // oTu must be non-null here, because its composite id is read without a check.
        Message msg =
                new Message(Level.INFO, message, null, oTu.getCompositeId());
        msgGrp.add(msg);
        if (log.isDebugEnabled())
            log.debug("New message: group=" + currentMsgGroup.getName()
                    + " , msg=" + msg.getMessage());
        return msg;
    }

    public HashMap<String, MessageGroup> getMessages() {
        // Returns a shallow copy of the map, so callers can drop entries without touching the
        // collector. An empty general group is left out so it does not show up in listings.
        HashMap<String, MessageGroup> result = new HashMap<String, MessageGroup>(msgMap);
        if (result.get(GENERAL_MSG_QUE) != null) {
            if (result.get(GENERAL_MSG_QUE).isEmpty())
                result.remove(GENERAL_MSG_QUE);
        }
        return result;
    }

    public MessageGroup getMessageGroup(String fileName) {
        return msgMap.get(fileName);
    }

    public MessageGroup getCurrentMessageGroup() {
        return currentMsgGroup;
    }

    public boolean isFilesPendingMerge() {
        Set<String> keys = msgMap.keySet();
        for (String key : keys) {
            // True as soon as any group, including the general one, has its pending-merge flag
            // set.
            if (msgMap.get(key).getParentFileIsPendingMerge())
                return true;
        }
        return false;
    }

    public int getGroupErrCnt() {
        int cnt = 0;
        Set<String> keys = msgMap.keySet();
        for (String key : keys) {
            // Counts groups, not messages. A group counts when it holds at least one ERROR or
            // FATAL message.
            if (msgMap.get(key).hasError())
                cnt++;
        }
        return cnt;
    }

    public List<String> getFilenamesWithErrors() {
        List<String> result = new ArrayList<String>();
        Set<String> keys = msgMap.keySet();
        for (String key : keys) {
            // Reports base names without directory or extension, so /work/report.txlf becomes
            // report. Two paths with the same base name give duplicate entries.
            if (msgMap.get(key).hasError())
                result.add(FilenameUtils.getBaseName(key));
        }
        return result;
    }

    public int getNumDocFilesFailed() {
        int result = 0;
        // Each group falls into exactly one of the failed, successful-with-warnings and successful
        // counts. The three doc counts therefore add up to getDocGroups().size(), and the same
        // holds for the txlf counts.
        for (MessageGroup grp : getDocGroups()) {
            if (grp.hasError())
                result++;
        }
        return result;
    }

    public int getNumDocFilesSuccessfulWithWarnings() {
        int result = 0;
        for (MessageGroup grp : getDocGroups()) {
            if (!grp.hasError() && grp.hasWarning())
                result++;
        }
        return result;
    }

    public int getNumDocFilesSuccessful() {
        int result = 0;
        for (MessageGroup grp : getDocGroups()) {
            if (!grp.hasError() && !grp.hasWarning())
                result++;
        }
        return result;
    }

    public int getNumTxlfFilesFailed() {
        int result = 0;
        for (MessageGroup grp : getTxlfGroups()) {
            if (grp.hasError())
                result++;
        }
        return result;
    }

    public int getNumTxlfFilesSuccessfulWithWarnings() {
        int result = 0;
        for (MessageGroup grp : getTxlfGroups()) {
            if (!grp.hasError() && grp.hasWarning())
                result++;
        }
        return result;
    }

    public int getNumTxlfFilesSuccessful() {
        int result = 0;
        for (MessageGroup grp : getTxlfGroups()) {
            if (!grp.hasError() && !grp.hasWarning())
                result++;
        }
        return result;
    }

    public List<MessageGroup> getTxlfGroups() {
        List<MessageGroup> groups = new ArrayList<MessageGroup>();
        for (String key : msgMap.keySet()) {
            MessageGroup grp = msgMap.get(key);
            // The suffix test is case-sensitive, so a name ending in .TXLF is counted among the
            // document groups.
            if (!grp.getName().equals(GENERAL_MSG_QUE)
                    && StringUtils.endsWith(grp.getName(), ".txlf"))
                groups.add(grp);
        }
        return groups;
    }

    public List<MessageGroup> getDocGroups() {
        List<MessageGroup> groups = new ArrayList<MessageGroup>();
        for (String key : msgMap.keySet()) {
            MessageGroup grp = msgMap.get(key);
            // Complement of getTxlfGroups among the non-general groups.
            if (!grp.getName().equals(GENERAL_MSG_QUE)
                    && !StringUtils.endsWith(grp.getName(), ".txlf"))
                groups.add(grp);
        }
        return groups;
    }

    public void setActiveQue(File filename) {
        // Keys groups by the absolute path string, so this overload and the String one share a
        // group only when given that exact string.
        setActiveQue(filename.getAbsolutePath());
    }

    public void setActiveQue(String filename) {
        curFilename = filename;
        // Null or empty selects the general group. A known name reactivates its group with the
        // messages it already has, and an unknown name creates and registers a new group.
        if (StringUtils.isEmpty(curFilename)) {
            this.currentMsgGroup = msgMap.get(GENERAL_MSG_QUE);
            if (log.isDebugEnabled())
                log.debug("Switching message queues: name="
                        + this.currentMsgGroup.getName());
        } else if (msgMap.keySet().contains(curFilename)) {
            this.currentMsgGroup = msgMap.get(curFilename);
            if (log.isDebugEnabled())
                log.debug("Switching message queues: name="
                        + this.currentMsgGroup.getName());
        } else {
            this.currentMsgGroup = new MessageGroup(curFilename, this);
            msgMap.put(curFilename, currentMsgGroup);
            if (log.isDebugEnabled())
                log.debug("Creating new message queue: name="
                        + this.currentMsgGroup.getName());
        }
    }

    public void printMessagesToConsole() {
        HashMap<String, MessageGroup> msgs = this.getMessages();
        // Goes through getMessages, so an empty general group is not printed.
        for (String filename : msgs.keySet()) {
            msgs.get(filename).printToConsole();
        }
    }
}
