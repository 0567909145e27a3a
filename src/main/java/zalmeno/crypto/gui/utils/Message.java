package zalmeno.crypto.gui.utils;

/**
 * Model of message to produce / consume<br>
 * Defines the type and the data
 */
public interface Message {
	/**
	 * @return type of message
	 */
	MessageType getType();
	/**
	 * @return data of message
	 */
	String getData();
}
