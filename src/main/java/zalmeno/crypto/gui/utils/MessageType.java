package zalmeno.crypto.gui.utils;

/**
 * Model of message type<br>
 * Contains information about the type of data that can be exchanged
 */
public interface MessageType {
	
}
