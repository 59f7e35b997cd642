/*
 * Holds the messages for one file, or for the general queue, in insertion order, keyed by a
 * per-group sequence id. add and removeMessagesFor update a per-level count alongside the map.
 * hasError and hasWarning read only those counts. Together with the merge flags, they drive the
 * retry and commit states and the collector's summaries. The setters keep the pending-merge and
 * merged flags from both being true.
 */
package org.brarimex.bilingualreview.msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.StdRevAppConfig;

public class MessageGroup {

    private static Log log = LogFactory.getLog(MessageGroup.class);

    private boolean parentFileIsPendingMerge = false;
    private boolean parentFileIsMerged = false;
    private boolean parentFileIsSkipped = false;

    /**
     * LinkedHashMap keeps insertion order for getMessages and the reports.
     */
    private Map<Integer, Message> msgs = new LinkedHashMap<Integer, Message>();

    /**
     * Hashtable rejects null keys, so every added message must have a non-null level.
     */
    private Hashtable<Level, Integer> counts = new Hashtable<Level, Integer>();

    private String uniqueFileName = ""; // filename - original

    private String docPropSegTypeId =
            StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString();

    private MessageCollector parentCollector = null;

    /**
     * Last id handed out. It never decreases, so ids are not reused after removals or
     * clearAllMessages.
     */
    private int msgCnt = 0;

    public MessageGroup(String uniqueFileName, MessageCollector parentCollector) {
        this.uniqueFileName = uniqueFileName;
        this.parentCollector = parentCollector;
    }

    public void add(Collection<Message> msgs) {
        for (Message message : msgs) {
            this.add(message);
        }
    }

    public void add(Message msg) {
        // Overwrites any id and group the message had, so a message added to a second group gets
        // that group's next id. For example, the third add to a fresh group gets id 3.
        msg.setMsgId(++msgCnt);
        msg.setMsgGrp(this);
        msgs.put(msg.getMsgId(), msg);
        Integer cnt = getCountAsInteger(msg.getLevel());
        counts.put(msg.getLevel(), new Integer(cnt + 1));
    }

    public String getName() {
        return uniqueFileName;
    }

    public String getCount(Level level) {
        return getCountAsInteger(level).toString();
    }

    public Integer getCountAsInteger(Level level) {
        // Levels never seen count as 0.
        return ((counts != null && counts.keySet().contains(level))
                ? counts.get(level) : new Integer(0));
    }

    public boolean isEmpty() {
        return msgs.isEmpty();
    }

    public List<Message> getMessages() {
        // Returns a copy, so callers may change the group while iterating over the result.
        return new ArrayList<Message>(msgs.values());
    }

    public Message getMessageByMsgId(int msgId) {
        return msgs.get(msgId);
    }

    public String getSimpleTxtReport() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n===================================================\n");
        sb.append("Message report\n");
        sb.append("File: " + new File(getName()).getName());
        sb.append("\n===================================================\n");

        for (Message msg : getMessages()) {
            sb.append("\t" + msg.getLevel() + " : " + msg.getMessage() + "\n");
        }

        sb.append("\n===================================================\n");
        return sb.toString();

    }

    public List<Message> getRelatedMessages(String segId) {
        List<Message> relatedMsgs = new ArrayList<Message>();
        for (Message message : msgs.values()) {
            if (message.getSegId().equals(segId))
                relatedMsgs.add(message);
        }
        return relatedMsgs;
    }

    public boolean hasError() {
        // Both ERROR and FATAL count as errors. WARN is checked separately by hasWarning.
        return (getCountAsInteger(Level.ERROR) > 0)
                || (getCountAsInteger(Level.FATAL) > 0);
    }

    public boolean hasWarning() {
        return (getCountAsInteger(Level.WARN) > 0);
    }

    public boolean isSuccessful() {
        return !hasError() && !hasWarning();
    }

    public void printToConsole() {
        System.err.println(this.toString());
    }

    public void setParentFileIsPendingMerge(boolean parentFileIsPendingMerge) {

        // Setting one flag true clears the other, while setting a flag false leaves the other
        // alone.
        if (parentFileIsPendingMerge)
            setParentFileIsMerged(false);

        this.parentFileIsPendingMerge = parentFileIsPendingMerge;
    }

    public boolean getParentFileIsPendingMerge() {
        return parentFileIsPendingMerge;
    }

    public void setParentFileIsMerged(boolean parentFileIsMerged) {
        if (parentFileIsMerged)
            setParentFileIsPendingMerge(false);

        this.parentFileIsMerged = parentFileIsMerged;
    }

    public boolean getIsParentFileMerged() {
        return parentFileIsMerged;
    }

    public void setSkipFile(boolean skipFile) {
        this.parentFileIsSkipped = skipFile;
    }

    public boolean getIsParentFileSkipped() {
        return parentFileIsSkipped;
    }

    public String getDocPropSegTypeId() {
        return docPropSegTypeId;
    }

    public void setDocPropSegTypeId(String docPropSegTypeId) {
        this.docPropSegTypeId = docPropSegTypeId;
    }

    // Errors, or warnings on a file that is neither merged nor pending merge.
    public boolean isInRetryState() {
        // With 0 errors and 2 warnings and neither flag set, the group is in a retry state. Once
        // the file is pending merge or merged, the same warnings no longer force a retry.
        return (hasError() || (!getCount(Level.WARN).equals("0")
                && !getIsParentFileMerged() && (!getParentFileIsPendingMerge())));
    }

    // No errors and the file is pending merge.
    public boolean isInCommitState() {
        return (!hasError() && getParentFileIsPendingMerge());
    }

    public void clearAllMessages() {
        // msgCnt is kept, so messages added after clearing continue the old numbering.
        this.msgs.clear();
        this.counts.clear();
        log.info("Clearing all messages for group=" + this.getName());
    }

    public void removeMessagesFor(String segId) {
        // Iterates over the copy from getMessages, so removing entries from msgs inside the loop
        // is allowed.
        for (Message msg : this.getMessages()) {
            if ((null != msg.getSegId()) && msg.getSegId().equals(segId)) {
                msgs.remove(msg.getMsgId());

                if (log.isDebugEnabled())
                    log.debug("Remove message: " + msg.getMessage());

                // Keeps counts in step with the map, so hasError and hasWarning become false once
                // the group's last error or warning is removed.
                Integer cnt = getCountAsInteger(msg.getLevel());
                counts.put(msg.getLevel(), new Integer(cnt - 1));

            }
        }
    }

    public MessageCollector getParentMessageCollector() {
        return this.parentCollector;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("GroupName=" + this.uniqueFileName + "\n");
        sb.append("NumOfMsgs=" + (msgs == null ? 0 : msgs.size()) + "\n");
        sb.append("docPropSegTypeId=" + docPropSegTypeId + "\n");
        sb.append("The Messages under this group are as follows:\n");
        if (msgs.size() == 0) {
            sb.append("no messages\n");
        } else {
            for (Message msg : msgs.values()) {
                sb.append(msg.toString() + "\n");
            }
        }
        return sb.toString();
    }

}
