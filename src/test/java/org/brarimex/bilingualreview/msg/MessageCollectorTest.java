/*
 * Checks that a new MessageCollector leaves the general queue out of getMessages until a message
 * is added. Once a WARN message is added, that queue holds it and reports a warning.
 */
package org.brarimex.bilingualreview.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.logging.log4j.Level;
import org.junit.Test;

/** The collector behind the converters' message groups. */
public class MessageCollectorTest {

	@Test
	public void emptyGeneralQueueIsLeftOutOfTheMessagesButStillTakesMessages() {
		MessageCollector collector = new MessageCollector(Level.INFO);
		assertFalse(collector.getMessages().containsKey(MessageCollector.GENERAL_MSG_QUE));
		collector.addMessageToGeneralMsgGrp(Level.WARN, "User abort.", null);
		// The third argument is null here, and the message is still stored.
		assertEquals(1, collector.getMessages().get(MessageCollector.GENERAL_MSG_QUE).getMessages().size());
		assertTrue(collector.getMessages().get(MessageCollector.GENERAL_MSG_QUE).hasWarning());
	}
}
